/**
 * The string.dat bytes of the definitions being loaded, read by SocketPump.readCString at
 * PacketStream.stringPosition, and a table DefinitionArchive fills.
 */
final class ReadBuffer {
	/**
	 * Static, so only one set of definitions can be read at a time.
	 */
	static byte[] stringData;
	static int[] e;
}
