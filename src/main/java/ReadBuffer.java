/**
 * The string.dat bytes of the definitions being loaded, read by SocketPump.readCString at
 * PacketStream.readPosition, and a table DefinitionArchive fills.
 */
final class ReadBuffer {
	static byte[] data;
	static int[] e;
}
