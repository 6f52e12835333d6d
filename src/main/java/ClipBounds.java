/**
 * Upper x and y bounds of the view frustum that PolygonModel.project tests against.
 */
final class ClipBounds {
	/**
	 * Static, so every model is tested against one frustum.
	 */
	static int frustumMaxX;
	static int frustumMaxY;
}
