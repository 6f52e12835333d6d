/*
 * Forwards reads, limits, flushes, view attachment and resets for one numbered slot to a shared
 * SoundDevice, passing the slot's index with each call.
 */
import java.awt.Component;

final class ValueSlot extends Worker {

	private int index;

	/**
	 * Static, so constructing any ValueSlot replaces the device that every existing slot uses.
	 */
	private static SoundDevice device;

	final int readValue() {
		return device.readValue(-18354, this.index);
	}

	final void setLimit(int limit) throws Exception {
		// Limits above 32768 are refused before the device is called.
		if (limit > 32768)
			throw new IllegalArgumentException();
		device.setLimit(limit, this.index, -8258);
	}

	final void flush() {
		device.flush(this.index, this.bufferLength);
	}

	final void attach(Component view) throws Exception {
		device.attach(view, CacheStore.enabled, SceneRenderer.sampleFrequency, (byte) 94);
	}

	final void reset() {
		device.reset(this.index, (byte) 120);
	}

	ValueSlot(AppletInfo appletInfo, int index) {
		device = appletInfo.getSoundDevice(12700);
		this.index = index;
	}
}
