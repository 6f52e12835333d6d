/**
 * The disk cache opened by ResourceUtil.checkContentCrc, and the stereo flag set by
 * Base37Util.setSampleRate.
 */
final class CacheStore {
	/**
	 * Stays null until the cache is opened.
	 */
	static DataCache dataCache;
	static boolean enabled;
}
