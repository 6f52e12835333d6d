/*
 * Checks GameFrame around a client shell. The frame's height adds 28 pixels to the requested size,
 * or 48 pixels with the last constructor flag set. Mouse coordinates and drawing are both shifted
 * 24 pixels down, and painting the frame draws the shell's loading screen. Each frame is disposed
 * of in a finally block.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game window around the applet shell. */
class GameFrameTest {
	@TempDir
	Path cache;

	@Test
	void titleBarHeightIsAddedToEachSize() {
		GameFrame frame = new GameFrame(new client(null), 300, 200, "Game", false, false);
		GameFrame tall = new GameFrame(new client(null), 300, 200, "Game", false, true);
		try {
			// 200 + 28 = 228, and the tall frame gets 200 + 48 = 248.
			assertEquals(228, frame.getHeight());
			assertEquals(248, tall.getHeight());
			frame.resize(400, 100);
			assertEquals(400, frame.getWidth());
			// resize adds the same 28 pixels: 100 + 28 = 128.
			assertEquals(128, frame.getHeight());
		} finally {
			frame.dispose();
			tall.dispose();
		}
	}

	@Test
	void mouseAndDrawingShareAnOrigin24PixelsDown() {
		GameFrame frame = new GameFrame(new client(null), 300, 200, "Game", false, false);
		try {
			int[] seen = new int[2];
			frame.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent event) {
					seen[0] = event.getX();
					seen[1] = event.getY();
				}
			});
			frame.dispatchEvent(new MouseEvent(frame, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_MASK, 30, 100, 1, false));
			// A press at y 100 reaches listeners as 76 (100 - 24), and x is left unchanged.
			assertArrayEquals(new int[] { 30, 76 }, seen);
			// Drawing is moved down by the same 24 pixels, so mouse positions and pixels line up.
			assertEquals(24.0, ((Graphics2D) frame.getGraphics()).getTransform().getTranslateY());
		} finally {
			frame.dispose();
		}
	}

	@Test
	void paintIsHandedToTheShellsLoadingScreen() throws Exception {
		System.setProperty("client.cache", cache.toString());
		// nothing listens there: loading fails at once and the loading screen stays
		URL nowhere = new URL("http://127.0.0.1:9/");
		client shell = new client(nowhere);
		shell.startApplication(512, 346, "Game", nowhere);
		try {
			// Half done: the painted bar should be half full.
			LoadingProgress.value = 50;
			BufferedImage image = new BufferedImage(512, 346, BufferedImage.TYPE_INT_RGB);
			shell.frame.paint(image.getGraphics());
			// the bar from x 106 is filled for 50 % of 300 pixels, the rest is black
			assertEquals(0x848484, image.getRGB(107, 158) & 0xffffff);
			assertEquals(0x848484, image.getRGB(255, 158) & 0xffffff);
			// 50 % of 300 is 150 filled pixels, so grey stops at x 255 and x 257 is black.
			assertEquals(0, image.getRGB(257, 158) & 0xffffff);
			assertEquals(0x848484, image.getRGB(104, 170) & 0xffffff);
		} finally {
			// Stops the shell in a finally block so that a failed check does not leave it running.
			shell.stopApplication();
		}
	}
}
