/*
 * Hosts the applet in an AWT window whose drawing and mouse input are shifted to sit below the
 * title area. The constructor sets titleHeight, shows the frame and calls resize, which adds
 * titleHeight to the requested height. getGraphics moves the origin 24 pixels down, and in some
 * cases 5 pixels left. processEvent moves mouse y up by the same 24, so drawing and clicks line
 * up. paint passes drawing to the applet, and the static helpers use no frame instance state.
 */
import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.io.IOException;

final class GameFrame extends Frame {

	// Call counters
	static int spareCount;
	static int paintCalls;
	static int drawScanlineCalls;
	static int processEventCalls;
	static int sendHandshakeCalls;
	static int resizeCalls;
	static int getGraphicsCalls;

	static int[] pixels;
	static boolean visible = true;
	static int soundMode;
	static int[] rowBuffer;

	static {
		spareCount = 0;
	}

	/**
	 * Reads a 24-byte record from offset 0 of GameApplet.idFile and appends it to handshakeBuffer.
	 * If the read fails or the record is all zeros, every byte becomes -1. If idFile is null, the
	 * record stays all zeros. The record is written only when z is -28489; for any other z the
	 * method returns after the read.
	 */
	static final void sendHandshake(int z, Buffer handshakeBuffer) {
		try {
			sendHandshakeCalls++;
			byte[] idRecord = new byte[24];
			if (null != GameApplet.idFile) {
				try {
					GameApplet.idFile.seek((byte) 113, 0L);
					GameApplet.idFile.readFully(15074, idRecord);

					int i = 0;

					for (;;) {
						if (i >= 24) {
							break;
						}

						if (idRecord[i] != 0) {
							break;
						}
						i++;
					}

					// An all-zero record counts as missing
					if (i >= 24) {
						throw new IOException();
					}
				} catch (Exception e) {
					for (int i = 0; i < 24; i++) {
						idRecord[i] = -1;
					}
				}
			}

			if (z != -28489) {
				return;
			}
			handshakeBuffer.writeBytes(24, 0, idRecord, 2);
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e, "ma.A(" + z + ','
					+ (null != handshakeBuffer ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Fills -width entries of target starting at dstPos. Bits 8 to 15 of the fixed-point srcPos
	 * pick the palette index, step is scaled by 4, and a new color is fetched every 4 pixels. Each
	 * large shift count shifts by 8, because Java uses only the low five bits of an int shift
	 * count. For example width -40 runs the unrolled loop twice (width / 16 is -2) for 32 pixels,
	 * and the tail loop then draws -(width % 16) = 8 more.
	 */
	static final void drawScanline(int[] colors, int width, int color, int step, int[] target, int check, int srcPos, int dstPos) {
		try {
			drawScanlineCalls++;
			// Only negative widths are drawn
			if (width >= 0) {
				return;
			}

			color = colors[0xff & srcPos >> -1210290904];
			step <<= 2;
			srcPos += step;

			if (check != 357543080) {
				return;
			}

			for (int n = width / 16; n < 0; ++n) {
				target[dstPos++] = color;
				target[dstPos++] = color;
				target[dstPos++] = color;
				target[dstPos++] = color;
				color = colors[srcPos >> -1242519128 & 255];
				target[dstPos++] = color;
				srcPos += step;
				target[dstPos++] = color;
				target[dstPos++] = color;
				target[dstPos++] = color;
				color = colors[0xff & srcPos >> 124120040];
				target[dstPos++] = color;
				srcPos += step;
				target[dstPos++] = color;
				target[dstPos++] = color;
				target[dstPos++] = color;
				color = colors[(srcPos & 0xff45) >> 357543080];
				target[dstPos++] = color;
				srcPos += step;
				target[dstPos++] = color;
				target[dstPos++] = color;
				target[dstPos++] = color;
				color = colors[(srcPos & 0xffb7) >> 1548770472];
				srcPos += step;
			}

			// ~i > ~end is the same test as i < end. ~(3 & i) == -4 holds when i % 4 is 3, so the
			// color advances after every fourth tail pixel.
			for (int i = 0, end = -(width % 16); ~i > ~end; ++i) {
				target[dstPos++] = color;
				if (~(3 & i) == -4) {
					color = colors[(0xffb7 & srcPos) >> 1548770472];
					srcPos += step;
				}
			}
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(
					e,
					"ma.B(" + (null != colors ? "{...}" : "null") + ',' + width + ',' + color + ','
							+ step + ','
							+ (target != null ? "{...}" : "null") + ',' + check + ',' + srcPos + ','
							+ dstPos + ')');
		}
	}

	public final Graphics getGraphics() {
		try {
			getGraphicsCalls++;
			Graphics graphics = super.getGraphics();
			if (0 == this.topInset) {
				graphics.translate(0, 24);
				if (client.flowFlag == 0) {
					return graphics;
				}
			}
			graphics.translate(-5, 0);
			return graphics;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e, "ma.getGraphics(" + ')');
		}
	}

	public final void resize(int width, int height) {
		try {
			super.resize(width, height + this.titleHeight);
			resizeCalls++;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e, "ma.resize(" + width + ',' + height
					+ ')');
		}
	}

	private int topInset = 0;
	private int height;
	private int width;
	private int titleHeight = 28;
	private GameApplet applet;

	protected final void processEvent(AWTEvent event) {
		try {
			if (event instanceof MouseEvent) {
				MouseEvent mouseEvent = (MouseEvent) event;
				event = new MouseEvent(mouseEvent.getComponent(), mouseEvent.getID(),
						mouseEvent.getWhen(), mouseEvent.getModifiers(), mouseEvent.getX(), mouseEvent.getY() - 24,
						mouseEvent.getClickCount(), mouseEvent.isPopupTrigger());
			}

			processEventCalls++;
			super.processEvent(event);
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e, "ma.processEvent(" + (event != null ? "{...}" : "null") + ')');
		}
	}

	GameFrame(GameApplet applet, int width, int height, String title, boolean resizable, boolean tallTitleBar) {
		try {
			this.height = height;
			// tallTitleBar true gives a titleHeight of 48. False gives 28, plus 20 when
			// client.flowFlag is non-zero. With a requested height of 400, resize then asks AWT
			// for 448, 428 or 448.
			if (1 == (tallTitleBar ? 0 : 1)) {
				this.titleHeight = 28;
				if (client.flowFlag != 0) {
					this.titleHeight += 20;
				}
			} else {
				this.titleHeight += 20;
			}
			this.width = width;
			this.applet = applet;
			setTitle(title);
			setResizable(resizable);
			show();
			toFront();
			resize(this.width, this.height);
			this.getGraphics();
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"ma.<init>(" + (applet != null ? "{...}" : "null") + ',' + width
							+ ',' + height + ',' + (title != null ? "{...}" : "null") + ','
							+ resizable + ',' + tallTitleBar + ')');
		}
	}

	public final void paint(Graphics graphics) {
		try {
			paintCalls++;
			applet.paint(graphics);
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"ma.paint(" + (graphics != null ? "{...}" : "null") + ')');
		}
	}
}
