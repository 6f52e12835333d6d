/**
 * Far z bound of the view frustum.
 */
final class FarClip {
	static int frustumMaxZ;
}
