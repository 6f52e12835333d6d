import java.net.URL;

/**
 * The client: the applet shell that main starts, loading content, definitions, fonts, surface,
 * menu and sound, and drawing entity sprites for its surface.
 */
public final class client extends GameApplet {
	/** Control flags that stay 0: the branches they guard are the normal path. */
	static int cl;
	static int clientFlag;
	static int controlFlag;
	static int flowControl;
	static int flowFlag;
	/** Twelve layer sprites per NPC, -1 for an empty layer. */
	static int[][] npcSprites;
	static int Ve;
	static String[] tc;
	SoftwareRenderer renderer;
	MenuModel menu;
	ContentLoader soundLoader;
	private final URL contentBase;

	client(URL contentBase) {
		this.contentBase = contentBase;
	}

	/**
	 * Starts the client. The content base is the first argument, else the setting
	 * "client.content", else http://127.0.0.1:43595/.
	 */
	public static void main(String[] args) throws Exception {
		String base = args.length > 0 ? args[0] : System.getProperty("client.content", "http://127.0.0.1:43595/");
		client game = new client(new URL(base));
		// The window is 12 pixels taller than the 512 × 334 surface drawn at its top left.
		game.startApplication(512, 346, "Game client", game.contentBase);
	}

	final void load() throws Exception {
		LoadingScreen.title = "Loading...";
		if (Tables.appletInfo.uidHandle != null)
			idFile = new FileBuffer(Tables.appletInfo.uidHandle, 24, 0);
		ResourceUtil.checkContentCrc(this, (byte) 116, contentBase);
		byte[] config = ContentLoader.downloadContent("Configuration", 10, 0, -16);
		Labels.statusText = "Unpacking Configuration";
		DefinitionArchive.loadDefinitions(config, false, 97);
		Labels.statusText = "Loading fonts";
		LoadingProgress.value = 50;
		String[] fonts = { "h11p", "h12b", "h12p", "h13b", "h14b", "h16b", "h20b", "h24b" };
		for (int index = 0; index < fonts.length; index++) {
			// Fonts take indexes in the array's order. A font that fails ends loading, and run
			// shows the error as the status.
			if (!ChainedException.loadFont(index, this, fonts[index], -7570))
				throw new IllegalStateException("Font " + fonts[index] + " could not be built");
		}
		renderer = new SoftwareRenderer(512, 334, 20000, this);
		renderer.renderer = this;
		menu = new MenuModel(renderer, 1);
		Labels.statusText = "Starting sound";
		LoadingProgress.value = 90;
		startSound();
		LoadingProgress.value = 100;
		Labels.statusText = "Ready";
		// Set last, so painting leaves the loading screen only once everything is ready.
		surface = renderer;
	}

	/**
	 * Opens the sound device at 22050 Hz mono and starts the thread that keeps it fed. A missing
	 * device is reported, not fatal.
	 */
	private void startSound() {
		try {
			Base37Util.setSampleRate(0, -92, false, 22050);
			ValueSlot player = new ValueSlot(Tables.appletInfo, 0);
			// 4096 samples of capacity in 256-sample buffers: up to 16 buffers per poll.
			player.open(this, 4096);
			soundLoader = new ContentLoader();
			soundLoader.appletInfo = Tables.appletInfo;
			soundLoader.workers[0] = player;
			// The sound thread runs at priority 10, the highest.
			Tables.appletInfo.attach(soundLoader, 10);
		} catch (Exception e) {
			ErrorReporter.report(e, "No sound device", (byte) 100);
		}
	}

	/** Stops the sound thread and, once it has stopped, closes the player's line. */
	public final void destroy() {
		// Without a sound thread there is nothing to stop or close.
		if (soundLoader == null)
			return;
		soundLoader.stopRequested = true;
		// Waits so the line is not closed while the thread is still writing to it.
		while (soundLoader.running)
			SeedSourceBase.sleepMillis(10L, 1);
		soundLoader.workers[0].reset();
	}

	/** Draws the player's sprite. */
	final void drawPlayerSprite(int tint, int height, int frame, int x, int id, byte check, int width, int y) {
		// height and frame are unused; id is drawn directly as the sprite.
		renderer.drawSpriteClipped(x, y, 96, width, id, tint);
	}

	/** Draws each of the NPC's twelve layer sprites that is not -1, bottom layer first. */
	final void drawNpcSprite(int frame, int x, int check, int tint, int y, int height, int width, int id) {
		for (int layer = 0; layer < 12; layer++) {
			if (npcSprites[id][layer] != -1)
				renderer.drawSpriteClipped(x, y, 96, width, npcSprites[id][layer], tint);
		}
	}

	/** Draws the item by its sprite index from the definitions. */
	final void drawItemSprite(int width, int id, int x, int height, int tint, int y, int check) {
		// The item id maps to its sprite through itemSprites; the id itself is not a sprite.
		renderer.drawSpriteClipped(x, y, 96, width, ErrorReporter.itemSprites[id], tint);
	}

	/** Draws the effect's sprite. */
	final void drawEffectSprite(int width, int y, int tint, int id, int x, int height, int check) {
		renderer.drawSpriteClipped(x, y, 96, width, id, tint);
	}
}
