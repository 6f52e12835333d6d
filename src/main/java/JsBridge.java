/*
 * Calls a named function on the applet's browser window through JSObject when type is -24921;
 * otherwise returns null.
 */
import java.applet.Applet;

import netscape.javascript.JSObject;

final class JsBridge {
	static final Object callWindow(int type, Applet applet, String method)
			throws Throwable {
		try {
			if (type == -24921)
				return JSObject.getWindow(applet).call(method, null);
			return null;
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}
}
