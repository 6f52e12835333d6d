import java.awt.Component;

/**
 * Sound player: mixes its AudioNode stream, bufferLength samples at a time, and hands the samples
 * on to a device through the hooks that a subclass implements. With no stream it plays silence.
 */
abstract class Worker {
	/**
	 * The mixed samples that flush hands on. Players share it: each poll mixes and flushes before
	 * the next player runs, all on the sound thread.
	 */
	static int[] samples = new int[256];
	/**
	 * Must not exceed samples.length, 256, or the mix and the flush overrun the shared array.
	 */
	int bufferLength = 256;
	/** Samples the device can hold, set by open. */
	int capacity;
	/** The root of the nodes this player mixes; null for silence. */
	AudioNode stream;

	/** Returns how many samples the device still holds unplayed. */
	abstract int readValue();

	/** Makes the device hold up to limit samples. */
	abstract void setLimit(int limit) throws Exception;

	/** Hands samples[0..bufferLength) to the device. */
	abstract void flush();

	/** Opens the device for the view. */
	abstract void attach(Component view) throws Exception;

	/** Closes the device. */
	abstract void reset();

	/** Opens the device for the view, holding up to limit samples. */
	final void open(Component view, int limit) throws Exception {
		attach(view);
		setLimit(limit);
		// Set only after setLimit succeeds. A failed open leaves capacity at 0, and poll then does
		// nothing.
		capacity = limit;
	}

	/**
	 * Tops the device up: while it has room for bufferLength more samples, mixes that many from the
	 * stream and hands them on. One call hands on at most capacity samples, all that the device
	 * holds, so a device that never fills (the null sink of stubs/asoundrc) cannot hold the thread.
	 */
	final synchronized void poll(int check) throws Exception {
		// With capacity 4096 and 256 per pass, one call makes at most 16 passes.
		for (int count = bufferLength; count <= capacity
				&& readValue() + bufferLength <= capacity; count += bufferLength) {
			// Cleared first, so no samples from the last pass or the last player remain.
			ArrayUtil.clearInts(samples, 0, bufferLength);
			if (stream != null)
				stream.render(samples, 0, bufferLength);
			flush();
		}
	}
}
