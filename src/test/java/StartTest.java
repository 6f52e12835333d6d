import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** client.main against the content server stand-in, as the README's run command does. */
class StartTest {
	@TempDir
	Path cache;
	ContentServer server;
	client game;

	@BeforeEach
	void setUp() throws Exception {
		// Points the client's disk cache at this test's own empty folder.
		System.setProperty("client.cache", cache.toString());
		// These statics outlive a test, so reset them and each test starts from an empty state.
		// The 12 slots match the content server's 12 files.
		ContentCache.entries = new byte[12][];
		FontCache.fontData = new byte[50][];
		CacheStore.dataCache = null;
		Labels.statusText = "";
		// Port 0 takes any free port. The client learns it from the URL passed to main.
		server = new ContentServer(0);
	}

	@AfterEach
	void tearDown() throws Exception {
		// Stays null when main failed before the applet was set.
		if (game != null)
			game.stopApplication();
		server.stop();
	}

	/** Starts the client with main and waits, at most 60 s, until loading is done. */
	private void start(BooleanSupplier done) throws Exception {
		client.main(new String[] { "http://127.0.0.1:" + server.port() + "/" });
		// main returns nothing, so the running client is read back from here.
		game = (client) Tables.appletInfo.applet;
		// Reaching the limit does not fail the test by itself; the assertions after start do.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && !done.getAsBoolean())
			Thread.sleep(50);
	}

	@Test
	void startsAndLoadsFromTheContentServer() throws Exception {
		start(() -> game.surface != null);
		assertSame(game.renderer, game.surface);
		assertTrue(game.frame.isShowing());
		assertEquals(100, LoadingProgress.value);
		// the config content went into the disk cache as it was served
		assertArrayEquals(server.files[0], CacheStore.dataCache.readBlock((byte) 3, 0));
		// the definitions: the second object is a members object, replaced by the placeholder
		assertEquals("Object 0", Buffer.itemNames[0]);
		assertEquals("Members object", Buffer.itemNames[1]);
		for (int font = 0; font < 8; font++)
			assertNotNull(FontCache.fontData[font]);
		assertTrue(game.renderer.getStringWidth(3, "Ready", 1) > 0);
		assertTrue(game.renderer.getFontHeight(1, (byte) 0) > 0);
		// the surface holds a slot for every sprite id that the player branch draws
		game.renderer.drawWithRenderer(-31782, 5, 1, 0, 2, 3, 19999, 0);
		// sound started on the device stand-in, and closing the window stops its thread
		ContentLoader sound = game.soundLoader;
		assertNotNull(sound);
		// tearDown calls stopApplication again, so a second call must do no harm.
		game.stopApplication();
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && !(sound.stopRequested && !sound.running))
			Thread.sleep(10);
		assertTrue(sound.stopRequested && !sound.running);
	}

	@Test
	void aFailedLoadIsReportedAndShown() throws Exception {
		// The header claims 9 bytes unpacked and 9 packed, but only 3 follow. crcList is built on
		// each request, so the CRCs served describe this file.
		server.files[0] = new byte[] { 0, 0, 9, 0, 0, 9, 1, 2, 3 };
		start(() -> Labels.statusText.startsWith("Error - "));
		// The error report is the last request the client makes after the failure.
		String report = server.requests.get(server.requests.size() - 1);
		assertTrue(report.startsWith("/clienterror.ws?"), report);
		assertTrue(report.contains("&e=nb.B({...},10,0,-16) | "), report);
		assertTrue(report.endsWith(" | Error loading client"), report);
		assertNull(game.surface);
	}
}
