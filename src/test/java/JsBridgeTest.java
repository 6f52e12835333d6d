/*
 * Checks that JsBridge.callWindow passes a window method name to the page for one call-type value
 * and drops it for another, as recorded in JSObject.calls.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import netscape.javascript.JSObject;

/** Page calls reach the browser window. */
class JsBridgeTest {
	@Test
	void onlyTheWindowCallTypeReachesThePage() throws Throwable {
		JSObject.calls.clear();
		assertNull(JsBridge.callWindow(-24921, null, "focus"));
		assertNull(JsBridge.callWindow(1, null, "blur"));
		assertEquals(java.util.List.of("focus"), JSObject.calls);
	}
}
