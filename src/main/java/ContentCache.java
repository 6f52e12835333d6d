/**
 * Unpacked content files by id, kept once ContentLoader.downloadContent has them.
 */
final class ContentCache {
	/**
	 * Twelve slots, so content ids run from 0 to 11.
	 */
	static byte[][] entries = new byte[12][];
}
