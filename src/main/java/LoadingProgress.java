/**
 * Percent shown by the loading screen.
 */
final class LoadingProgress {
	/**
	 * 0 to 100. The bar fills value × 3 pixels.
	 */
	static int value;
}
