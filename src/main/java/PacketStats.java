/**
 * Packets sent per opcode.
 */
final class PacketStats {
	/**
	 * Indexed by opcode, 0 to 255. Every count starts at 0.
	 */
	static int[] packetCounts = new int[256];
}
