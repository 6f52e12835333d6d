import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

/**
 * Drawing surface: an int RGB pixel buffer that is its own image producer (its consumer and
 * colour model are Buffer.consumer and ChainedException.colorModel), sprites by id, a translucent
 * box, and text in the fonts of FontCache.fontData.
 */
class CodecTables implements ImageProducer, ImageObserver {
	int width;
	int height;
	int[] pixels;
	/** Sprite pixels by id, 0 where transparent; null until a sprite is filled. */
	int[][] spritePixels;
	int[] spriteWidth;
	int[] spriteHeight;
	/**
	 * Made from this producer, so it shows the pixels array.
	 */
	private Image image;

	CodecTables(int width, int height, int spriteCount, Component component) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
		spritePixels = new int[spriteCount][];
		spriteWidth = new int[spriteCount];
		spriteHeight = new int[spriteCount];
		// The colour model is static, so each new surface replaces the one every surface uses. The
		// masks read pixels as 0xRRGGBB.
		ChainedException.colorModel = new DirectColorModel(32, 0xff0000, 0xff00, 0xff);
		image = component.createImage(this);
		// prepareImage starts production, which calls addConsumer.
		component.prepareImage(image, this);
	}

	public final synchronized void addConsumer(ImageConsumer consumer) {
		// Only one consumer is kept, and it is static: a new one replaces the old one for every
		// surface.
		Buffer.consumer = consumer;
		consumer.setDimensions(width, height);
		consumer.setProperties(null);
		consumer.setColorModel(ChainedException.colorModel);
		// Tells the consumer that each frame comes whole, top-down, in one pass.
		consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
				| ImageConsumer.SINGLEPASS);
	}

	public final synchronized boolean isConsumer(ImageConsumer consumer) {
		return Buffer.consumer == consumer;
	}

	public final synchronized void removeConsumer(ImageConsumer consumer) {
		if (Buffer.consumer == consumer)
			Buffer.consumer = null;
	}

	public final void startProduction(ImageConsumer consumer) {
		addConsumer(consumer);
	}

	/**
	 * Left empty: every frame is already sent whole and top-down.
	 */
	public final void requestTopDownLeftRightResend(ImageConsumer consumer) {
	}

	public final boolean imageUpdate(Image img, int flags, int x, int y, int width, int height) {
		// Returning true keeps the observer receiving updates.
		return true;
	}

	private synchronized void setPixels() {
		// With no consumer yet, nothing is sent, and draw shows whatever the image already holds.
		if (Buffer.consumer == null)
			return;
		Buffer.consumer.setPixels(0, 0, width, height, ChainedException.colorModel, pixels, 0, width);
		// SINGLEFRAMEDONE marks the frame complete, so the image shows it.
		Buffer.consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}

	/** Shows the pixels in the graphics with their top left at x, y. */
	final void draw(Graphics graphics, int x, int y) {
		setPixels();
		graphics.drawImage(image, x, y, this);
	}

	/**
	 * Draws at most width columns of the sprite with its top left at x, y, clipped to the surface.
	 * Pixels that are 0 are skipped; a non-zero tint is mixed half and half into each pixel.
	 */
	final void drawSpriteClipped(int x, int y, int check, int width, int id, int tint) {
		int[] sprite = spritePixels[id];
		if (sprite == null)
			return;
		// Only the drawn columns are clipped; the row stride stays spriteWidth.
		int columns = Math.min(width, spriteWidth[id]);
		for (int row = 0; row < spriteHeight[id]; row++) {
			int py = y + row;
			// Rows and columns are clipped one by one, so a partly visible sprite still draws its
			// visible part.
			if (py < 0 || py >= this.height)
				continue;
			for (int column = 0; column < columns; column++) {
				int px = x + column;
				int pixel = sprite[row * spriteWidth[id] + column];
				if (px < 0 || px >= this.width || pixel == 0)
					continue;
				if (tint != 0)
					pixel = ((pixel >> 1) & 0x7f7f7f) + ((tint >> 1) & 0x7f7f7f);
				pixels[py * this.width + px] = pixel;
			}
		}
	}

	/**
	 * Mixes rgb at alpha (0 to 256) into the box of width w and height h at x, y, clipped to the
	 * surface.
	 */
	final void drawTranslucentBox(int x, int h, int w, byte check, int alpha, int rgb, int y) {
		// If the box is empty or entirely off the surface, the loops do not run.
		int startX = Math.max(x, 0);
		int endX = Math.min(x + w, width);
		int startY = Math.max(y, 0);
		int endY = Math.min(y + h, height);
		// With alpha 128, red over black gives (255 × 128) >> 8 = 127 red.
		int keep = 256 - alpha;
		int red = (rgb >> 16 & 0xff) * alpha;
		int green = (rgb >> 8 & 0xff) * alpha;
		int blue = (rgb & 0xff) * alpha;
		for (int py = startY; py < endY; py++) {
			for (int px = startX; px < endX; px++) {
				int pixel = pixels[py * width + px];
				pixels[py * width + px] = ((red + (pixel >> 16 & 0xff) * keep) >> 8 << 16)
						+ ((green + (pixel >> 8 & 0xff) * keep) >> 8 << 8) + ((blue + (pixel & 0xff) * keep) >> 8);
			}
		}
	}

	/**
	 * Draws text in rgb with its left at x and its baseline at y. Each glyph pixel's shade mixes
	 * rgb into the surface.
	 */
	final void drawString(String text, int rgb, int x, int font, int y, int check) {
		byte[] data = FontCache.fontData[font];
		for (int index = 0; index < text.length(); index++) {
			// Only the char's low byte picks the glyph, so chars above 255 fold onto lower codes.
			int head = DefinitionArchive.charIndex[text.charAt(index) & 0xff];
			// The glyph pixel offset is three bytes in base 128: 0, 1, 5 gives 133.
			int offset = (data[head] & 0xff) * 16384 + (data[head + 1] & 0xff) * 128 + (data[head + 2] & 0xff);
			int glyphWidth = data[head + 3] & 0xff;
			int glyphHeight = data[head + 4] & 0xff;
			// Bytes 5 and 6 are signed, so a glyph can sit left of x or below the baseline.
			int left = x + data[head + 5];
			int top = y - data[head + 6];
			for (int row = 0; row < glyphHeight; row++) {
				for (int column = 0; column < glyphWidth; column++) {
					int shade = data[offset + row * glyphWidth + column] & 0xff;
					int px = left + column;
					int py = top + row;
					if (shade != 0 && px >= 0 && px < width && py >= 0 && py < height) {
						int pixel = pixels[py * width + px];
						// a full shade is the text colour itself
						int alpha = shade == 255 ? 256 : shade;
						int keep = 256 - alpha;
						pixels[py * width + px] = (((rgb >> 16 & 0xff) * alpha + (pixel >> 16 & 0xff) * keep) >> 8 << 16)
								+ (((rgb >> 8 & 0xff) * alpha + (pixel >> 8 & 0xff) * keep) >> 8 << 8)
								+ (((rgb & 0xff) * alpha + (pixel & 0xff) * keep) >> 8);
					}
				}
			}
			// Byte 7 is the advance, unsigned, independent of the glyph's width.
			x += data[head + 7] & 0xff;
		}
	}

	/** Returns the sum of the glyphs' advances. */
	final int getStringWidth(int check, String text, int font) {
		int total = 0;
		for (int index = 0; index < text.length(); index++)
			total += FontCache.fontData[font][DefinitionArchive.charIndex[text.charAt(index) & 0xff] + 7] & 0xff;
		return total;
	}

	/** Returns the font's line height. */
	final int getFontHeight(int font, byte check) {
		return FontCache.fontData[font][8] & 0xff;
	}
}
