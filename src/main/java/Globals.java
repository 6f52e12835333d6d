/**
 * The chat codec that ChainedException.setTarget stores and StringUtil.readString decodes with.
 */
final class Globals {
	static HuffmanCodec chatCodec;
}
