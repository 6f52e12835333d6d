/**
 * Title of the loading screen.
 */
final class LoadingScreen {
	/**
	 * Starts empty, so the loading screen never draws null.
	 */
	static String title = "";
}
