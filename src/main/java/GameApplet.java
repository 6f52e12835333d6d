import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.net.URL;

/**
 * Applet shell: opens the game window, runs the client's loading on its own thread while it draws
 * the loading screen, then paints the client's surface every tick. It is added to the window
 * (hidden) so that it is displayable and createImage works; the window paints through it.
 */
abstract class GameApplet extends Applet implements Runnable {
	/** The uid file. */
	static FileBuffer idFile;
	/** Per font: set while a font is built when a glyph has pixels of middle shade. */
	static boolean[] flaggedPages = new boolean[50];
	static int[] H;
	static int[] h_2;
	static int Mb;
	GameFrame frame;
	/** The surface painted each tick once loading has made it. */
	CodecTables surface;
	private int width;
	private int height;
	private volatile boolean stopped;

	static final void logError(byte check, String line) {
		System.out.println("Error: " + line);
	}

	/** Loads everything the client needs; runs on the shell's thread. */
	abstract void load() throws Exception;

	/**
	 * Opens the window at the given size with this shell in it, gives the shell a code base, and
	 * starts its thread.
	 */
	final void startApplication(int width, int height, String title, final URL codeBase) {
		this.width = width;
		this.height = height;
		setStub(new AppletStub() {
			public boolean isActive() {
				return !stopped;
			}

			public URL getDocumentBase() {
				return codeBase;
			}

			public URL getCodeBase() {
				return codeBase;
			}

			public String getParameter(String name) {
				return null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		frame = new GameFrame(this, width, height, title, false, false);
		setVisible(false);
		frame.add(this);
		Tables.appletInfo = new AppletInfo(this);
		Tables.appletInfo.attach(this, 1);
	}

	public final void run() {
		try {
			load();
		} catch (Exception e) {
			ErrorReporter.report(e, "Error loading client", (byte) 100);
			Labels.statusText = "Error - " + e;
			repaintFrame();
			return;
		}
		while (!stopped) {
			repaintFrame();
			SeedSourceBase.addAmount(20L, 1);
		}
	}

	final void stopApplication() {
		stopped = true;
		frame.dispose();
	}

	private void repaintFrame() {
		Graphics graphics = frame.getGraphics();
		if (graphics == null)
			return;
		paint(graphics);
		graphics.dispose();
	}

	public final void update(Graphics graphics) {
		paint(graphics);
	}

	/**
	 * Draws the surface once there is one, else the loading screen: the title, a bar filled to
	 * LoadingProgress.value percent with that percent on it, and the status line.
	 */
	public final void paint(Graphics graphics) {
		if (surface != null) {
			surface.draw(graphics, 0, 0);
			return;
		}
		graphics.setColor(Color.black);
		graphics.fillRect(0, 0, width, height);
		graphics.setFont(new Font("Helvetica", Font.BOLD, 13));
		int barX = width / 2 - 152;
		int barY = height / 2 - 18;
		graphics.setColor(Color.white);
		graphics.drawString(LoadingScreen.title, barX, barY - 10);
		graphics.setColor(new Color(132, 132, 132));
		graphics.drawRect(barX, barY, 304, 34);
		graphics.fillRect(barX + 2, barY + 2, LoadingProgress.value * 3, 31);
		graphics.setColor(Color.white);
		graphics.drawString(LoadingProgress.value + "%", barX + 140, barY + 22);
		graphics.drawString(Labels.statusText, barX, barY + 55);
	}
}
