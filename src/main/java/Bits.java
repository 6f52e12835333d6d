final class Bits {
	/**
	 * Returns a & b.
	 */
	static final int and(int a, int b) {
		// Stateless: and(0xff0, 0x0f0) returns 0x0f0.
		return a & b;
	}
}
