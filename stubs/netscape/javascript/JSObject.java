package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the browser page's window that JsBridge calls (the browser is the host and is not
 * rebuilt here). Each call is recorded in calls as the method name, and returns null.
 */
public final class JSObject {
	/** The names of the methods called on any window, in order. */
	public static final List<String> calls = new ArrayList<String>();

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	/**
	 * The browser's JSObject runs the page's function and returns its result; this one runs
	 * nothing.
	 */
	public Object call(String method, Object[] args) {
		synchronized (calls) {
			calls.add(method);
		}
		return null;
	}
}
