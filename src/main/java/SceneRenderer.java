/**
 * Sound sample rate set by Base37Util.setSampleRate, and the count of pooled 100-byte buffers in
 * Base37Util.cache.
 */
final class SceneRenderer {
	/**
	 * In hertz, as the sound format uses it. The client asks for 22050.
	 */
	static int sampleFrequency;
	static int countJc;
}
