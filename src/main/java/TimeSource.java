public final class TimeSource {

	/**
	 * Returns a monotonically increasing millisecond timestamp by combining
	 * System.currentTimeMillis() with an accumulated offset. The offset tracks
	 * backward jumps: if the wall clock moves back, the offset grows so the
	 * returned value never decreases.
	 * 
	 * @return current time in milliseconds, guaranteed monotonic
	 */
	public static final synchronized long monotonicMillis(boolean forceSync) {
		try {
			long now = System.currentTimeMillis();
			if (!forceSync)
				TimeSource.monotonicMillis(false);
			// ~now > ~lastMillis is now < lastMillis. Example: lastMillis 1000 and now 900 add 100
			// to the offset, so 1000 is returned again.
			if (~now > ~lastMillis)
				timeOffset += lastMillis - now;
			lastMillis = now;
			// now - -timeOffset is now + timeOffset.
			return now - -timeOffset;
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	private TimeSource() {
		/* empty */
	}

	/** Accumulated wall-clock backward offset for the monotonic clock. */
	private static long timeOffset = 0L;

	/** Last observed wall-clock time for offset compensation. */
	private static long lastMillis = 0L;
}
