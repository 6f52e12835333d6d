import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;
import org.junit.jupiter.api.Test;

/** Fonts built by loadFont with the applet shell, and text on the surface. */
class FontTest {
	private static client shell;

	/** The client in a frame made displayable but not shown, with font 1 ("h12b") built. */
	static synchronized client shell() throws Exception {
		if (shell == null) {
			shell = new client(new URL("http://127.0.0.1:1/"));
			Frame frame = new Frame();
			frame.add(shell);
			// addNotify makes the frame displayable without showing it. loadFont needs that, as
			// the test with a bare client shows.
			frame.addNotify();
			assertTrue(ChainedException.loadFont(1, shell, "h12b", -7570));
		}
		return shell;
	}

	/** Lit pixels of the surface drawn white on black, as 1 and 0. */
	private static int[] lit(int[] pixels) {
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++)
			out[i] = (pixels[i] & 0xffffff) != 0 ? 1 : 0;
		return out;
	}

	@Test
	void textIsDrawnAsAwtDrawsItAtTheBaseline() throws Exception {
		client shell = shell();
		// A large font, so that the later glyphs' pixels lie past offset 16384 (head bytes 0-2).
		assertTrue(ChainedException.loadFont(7, shell, "h24b", -7570));
		byte[] font = FontCache.fontData[7];
		int last = DefinitionArchive.charIndex['|'];
		// A glyph's offset is b0 * 16384 + b1 * 128 + b2, so the bytes 1, 0, 1 give 16385.
		assertTrue((font[last] & 0xff) * 16384 + (font[last + 1] & 0xff) * 128 + (font[last + 2] & 0xff) > 16384);

		// '_' and ',' reach below the baseline (head byte 6 negative), 'W' and '|' are late or wide.
		String text = "Wg_,|?Ab";
		SoftwareRenderer surface = new SoftwareRenderer(300, 60, 10, shell);
		surface.drawString(text, 0xffffff, 5, 7, 40, 0);

		Font awtFont = new Font("Helvetica", Font.BOLD, 24);
		FontMetrics metrics = shell.getFontMetrics(awtFont);
		BufferedImage image = new BufferedImage(300, 60, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.white);
		graphics.setFont(awtFont);
		int x = 5;
		// Each character is drawn alone and moved on by its own width, so the layout is per glyph.
		for (char c : text.toCharArray()) {
			graphics.drawString(String.valueOf(c), x, 40);
			x += metrics.charWidth(c);
		}
		// Only lit versus unlit is compared, not the colour.
		assertArrayEquals(lit(image.getRGB(0, 0, 300, 60, null, 0, 300)), lit(surface.pixels));

		// The string width equals the sum of the character widths.
		assertEquals(x - 5, surface.getStringWidth(3, text, 7));
		assertEquals(metrics.getHeight(), surface.getFontHeight(7, (byte) 0));

		// The surface shows its pixels in a Graphics, as the applet shell paints it.
		BufferedImage shown = new BufferedImage(300, 60, BufferedImage.TYPE_INT_RGB);
		Graphics target = shown.getGraphics();
		surface.draw(target, 0, 0);
		assertArrayEquals(lit(surface.pixels), lit(shown.getRGB(0, 0, 300, 60, null, 0, 300)));

		// a fully covered glyph pixel is the text colour itself
		SoftwareRenderer yellow = new SoftwareRenderer(300, 60, 10, shell);
		yellow.drawString(text, 0xffff00, 5, 7, 40, 0);
		for (int pixel : yellow.pixels)
			assertTrue(pixel == 0 || pixel == 0xffff00, Integer.toHexString(pixel));
	}

	@Test
	void aComponentThatIsNotDisplayableBuildsNoFont() throws Exception {
		FontCache.fontData[9] = null;
		// A client never added to a frame is not displayable, so nothing is built or cached.
		assertFalse(ChainedException.loadFont(9, new client(new URL("http://127.0.0.1:1/")), "h12p", -7570));
		assertNull(FontCache.fontData[9]);
	}

	@Test
	void aFlaggedBoldFontIsRebuiltAsThePlainFontDrawnTwice() throws Exception {
		client shell = shell();
		assertTrue(ChainedException.loadFont(10, shell, "d13p", -7570));
		// Flagging page 11 makes the bold font come out byte for byte as font 10.
		GameApplet.flaggedPages[11] = true;
		assertTrue(ChainedException.loadFont(11, shell, "h13b", -7570));
		assertArrayEquals(FontCache.fontData[10], FontCache.fontData[11]);
	}
}
