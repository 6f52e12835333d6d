import java.awt.Component;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Sound output on javax.sound.sampled: one line per player index, 16-bit signed little-endian
 * PCM at the rate and in the channels given to attach.
 */
final class SoundDevice {
	private AudioFormat format;
	/**
	 * Two lines, so index must be 0 or 1.
	 */
	private SourceDataLine[] lines = new SourceDataLine[2];
	private byte[] bytes = new byte[0];

	/** Chooses the format: stereo or mono, at sampleRate. */
	final void attach(Component view, boolean stereo, int sampleRate, byte check) {
		// Signed and little-endian, to match the low-byte-first order that flush writes.
		format = new AudioFormat(sampleRate, 16, stereo ? 2 : 1, true, false);
	}

	/** Opens and starts the index's line with room for limit samples. */
	final void setLimit(int limit, int index, int check) throws Exception {
		SourceDataLine line = AudioSystem.getSourceDataLine(format);
		// The buffer size is in bytes: 4096 mono 16-bit samples need 8192.
		line.open(format, limit * format.getFrameSize());
		line.start();
		lines[index] = line;
	}

	/** Returns how many samples the index's line holds unplayed. */
	final int readValue(int check, int index) {
		SourceDataLine line = lines[index];
		// Queued bytes over the frame size: an 8192-byte mono buffer with 2048 available holds
		// 3072 samples.
		return (line.getBufferSize() - line.available()) / format.getFrameSize();
	}

	/**
	 * Writes the first length of Worker.samples to the index's line, each clamped to 16 bits and,
	 * in stereo, sent to both channels.
	 */
	final void flush(int index, int length) {
		int channels = format.getChannels();
		// The byte array only grows and is reused between calls.
		if (bytes.length < length * 2 * channels)
			bytes = new byte[length * 2 * channels];
		int position = 0;
		for (int sample = 0; sample < length; sample++) {
			int value = Worker.samples[sample];
			if (value > 32767)
				value = 32767;
			if (value < -32768)
				value = -32768;
			for (int channel = 0; channel < channels; channel++) {
				bytes[position++] = (byte) value;
				bytes[position++] = (byte) (value >> 8);
			}
		}
		// Blocks until the line takes every byte.
		lines[index].write(bytes, 0, position);
	}

	/** Closes the index's line. */
	final void reset(int index, byte check) {
		// A second call, or a call on a line never opened, does nothing.
		if (lines[index] != null) {
			lines[index].close();
			lines[index] = null;
		}
	}
}
