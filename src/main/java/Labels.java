/**
 * Status line of the loading screen.
 */
final class Labels {
	/**
	 * Starts empty, so the loading screen never draws null.
	 */
	static String statusText = "";
}
