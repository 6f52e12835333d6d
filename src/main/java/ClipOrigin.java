/**
 * Lower x bound of the view frustum.
 */
final class ClipOrigin {
	/**
	 * Static, so every model is tested against one frustum.
	 */
	static int frustumMinX;
}
