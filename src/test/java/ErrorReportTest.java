/*
 * Checks ErrorReporter.report, which prints "Error: " and then a trace line. When
 * Tables.appletInfo holds an applet whose code base answers, report also requests clienterror.ws
 * there, carrying the client id, the user id, both versions and the line in URL-encoded form.
 * report is called with System.out captured, and ContentServer records the paths it receives.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Error reports, logged and sent to clienterror.ws on the code base. */
@Timeout(20)
class ErrorReportTest {
	@TempDir
	Path cache;
	ContentServer server;

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("client.cache", cache.toString());
		server = new ContentServer(0);
	}

	@AfterEach
	void tearDown() throws Exception {
		server.stop();
	}

	private static AppletInfo withCodeBase(URL codeBase) {
		Applet applet = new Applet();
		// The proxy answers every AppletStub method with codeBase, so the applet's code base is
		// that URL.
		applet.setStub((AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(),
				new Class<?>[] { AppletStub.class }, (proxy, method, args) -> codeBase));
		return new AppletInfo(applet);
	}

	/** Reports and returns the line logged (the stand-in prints what it records after it). */
	private static String report(Throwable throwable, String text) {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Output goes to a buffer until the finally block puts the old stream back, even if report
		// throws.
		System.setOut(new PrintStream(log, true));
		try {
			ErrorReporter.report(throwable, text, (byte) 100);
		} finally {
			System.setOut(out);
		}
		return log.toString().lines().findFirst().orElse("");
	}

	@Test
	void sendsTheTraceLineToTheCodeBase() throws Exception {
		Tables.appletInfo = withCodeBase(new URL("http://127.0.0.1:" + server.port() + "/"));
		// The logged line joins the wrapped call, this test's frame with its line number, the
		// cause's class and message, and the text, with " | " between them.
		RuntimeException wrapped = FileBuffer.wrapException(new IllegalStateException("bad #1 & x@y"), "t.A(1)");
		String logged = report(wrapped, "Loading");
		assertTrue(logged.matches("Error: t\\.A\\(1\\) \\| ErrorReportTest\\.sendsTheTraceLineToTheCodeBase:\\d+ .*"
				+ " \\| java\\.lang\\.IllegalStateException: bad #1 & x@y \\| Loading"), logged);
		String line = logged.substring("Error: ".length());
		// The expected query escapes only these four characters and leaves every other one as it
		// is.
		String encoded = line.replace(":", "%3a").replace("@", "%40").replace("&", "%26").replace("#", "%23");
		assertEquals(List.of("/clienterror.ws?c=" + ColourMaker.clientId + "&u=" + Config.userId + "&v1="
				+ AppletInfo.clientVersion + "&v2=" + AppletInfo.buildVersion + "&e=" + encoded), server.requests);
	}

	@Test
	void onlyLogsWithoutAnAppletOrAReachableCodeBase() throws Exception {
		Tables.appletInfo = null;
		assertEquals("Error: no info", report(null, "no info"));
		Tables.appletInfo = new AppletInfo(null);
		assertEquals("Error: no applet", report(null, "no applet"));
		// a code base that refuses the report ends the wait too
		Tables.appletInfo = withCodeBase(new URL("http://127.0.0.1:9/"));
		assertEquals("Error: refused", report(null, "refused"));
		// None of the three calls sent anything to the server.
		assertEquals(List.of(), server.requests);
	}
}
