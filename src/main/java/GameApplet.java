import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * Applet shell: opens the game window, runs the client's loading on its own thread while a second
 * thread draws the loading screen every tick, then paints the client's surface every tick. It is
 * added to the window (hidden) so that it is displayable and createImage works; the window paints
 * through it. Closing the window stops it.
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
	volatile CodecTables surface;
	private int width;
	private int height;
	/**
	 * Volatile, as the window listener and the painting threads read and write these flags.
	 */
	private volatile boolean stopped;
	private volatile boolean loading;
	/** The loading screen is drawn here first, then shown in one piece. */
	private Image loadingImage;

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
		// Gives the shell a code base outside a browser. The document base is the same URL, and
		// every parameter is null.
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
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				stopApplication();
			}
		});
		Tables.appletInfo = new AppletInfo(this);
		// Runs this shell's run on a daemon thread at priority 1, the lowest.
		Tables.appletInfo.attach(this, 1);
	}

	/**
	 * Loads the client while another thread draws the loading screen every tick, then paints every
	 * tick until stopped, and then destroys the shell. When loading fails, the failure is reported
	 * and the loading screen stays with the error as its status.
	 */
	public final void run() {
		loading = true;
		// The painter stops once loading turns false or the shell stops.
		Tables.appletInfo.attach(new Runnable() {
			public void run() {
				while (loading && !stopped) {
					repaintFrame();
					SeedSourceBase.sleepMillis(20L, 1);
				}
			}
		}, 5);
		try {
			load();
		} catch (Exception e) {
			ErrorReporter.report(e, "Error loading client", (byte) 100);
			Labels.statusText = "Error - " + e;
		}
		// Ends the painter's loop, so only this thread paints from here on.
		loading = false;
		while (!stopped) {
			repaintFrame();
			SeedSourceBase.sleepMillis(20L, 1);
		}
		// Runs after the window is gone. The client's destroy waits for its sound thread.
		destroy();
	}

	final void stopApplication() {
		stopped = true;
		// The painting loops see stopped on their next tick and end.
		frame.dispose();
	}

	private void repaintFrame() {
		Graphics graphics = frame.getGraphics();
		// Null until the window is displayable, and that tick is then skipped.
		if (graphics == null)
			return;
		paint(graphics);
		graphics.dispose();
	}

	/**
	 * Skips the default background clear; each paint covers the whole area.
	 */
	public final void update(Graphics graphics) {
		paint(graphics);
	}

	/**
	 * Draws the surface once there is one, else the loading screen: the title, a bar filled to
	 * LoadingProgress.value percent with that percent on it, and the status line. Synchronized, as
	 * the window's paint and the shell's threads share the loading screen's image.
	 */
	public final synchronized void paint(Graphics graphics) {
		// Read once, so the check and the draw use the same surface.
		CodecTables drawn = surface;
		if (drawn != null) {
			drawn.draw(graphics, 0, 0);
			return;
		}
		if (loadingImage == null)
			loadingImage = createImage(width, height);
		Image image = loadingImage;
		Graphics screen = graphics;
		if (image != null)
			graphics = image.getGraphics();
		graphics.setColor(Color.black);
		graphics.fillRect(0, 0, width, height);
		graphics.setFont(new Font("Helvetica", Font.BOLD, 13));
		// 152 is half the 304-pixel bar, so the bar is centred.
		int barX = width / 2 - 152;
		int barY = height / 2 - 18;
		graphics.setColor(Color.white);
		graphics.drawString(LoadingScreen.title, barX, barY - 10);
		graphics.setColor(new Color(132, 132, 132));
		graphics.drawRect(barX, barY, 304, 34);
		// At 100 percent the fill is 300 pixels, inside the 304-pixel box with its 2-pixel margin.
		graphics.fillRect(barX + 2, barY + 2, LoadingProgress.value * 3, 31);
		graphics.setColor(Color.white);
		graphics.drawString(LoadingProgress.value + "%", barX + 140, barY + 22);
		graphics.drawString(Labels.statusText, barX, barY + 55);
		if (image != null) {
			graphics.dispose();
			screen.drawImage(image, 0, 0, null);
		}
	}
}
