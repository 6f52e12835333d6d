/**
 * The chat codec that ChainedException.setChatCodec stores and StringUtil.readString decodes with.
 */
final class Globals {
	/**
	 * Must be set before readString is called.
	 */
	static HuffmanCodec chatCodec;
}
