/**
 * Holds a keyed byte range with a dirty flag, linkable through the inherited prev and next.
 */
final class BufferNode extends SeedSourceBase {
	byte[] bytes;
	int offset;
	int length;
	boolean dirty;
	int key;
	
	BufferNode(int key, byte[] bytes, int length, int offset) {
		this.key = key;
		this.bytes = bytes;
		this.length = length;
		this.offset = offset;
	}
}
