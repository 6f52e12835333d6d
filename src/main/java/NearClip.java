/**
 * Near z bound of the view frustum.
 */
final class NearClip {
	/**
	 * Static, so every model is tested against one frustum.
	 */
	static int frustumMinZ;
}
