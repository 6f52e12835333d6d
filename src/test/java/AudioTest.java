/*
 * Runs audio end to end and then checks the rules that mixing depends on. In the end-to-end test,
 * a Node's ramp is rendered by a ValueSlot, which a ContentLoader thread polls, and the result is
 * found in the device file named by ASOUND_FILE. The other tests check the mixing rules on their
 * own: one poll's size and clamping, the sample-rate and capacity limits, inactive nodes, tree
 * marking and the mu-law table. Every test shares the one AppletInfo built in openServices. Each
 * test sets the static sample rate through Base37Util.setSampleRate before it relies on it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Samples that an AudioNode renders are mixed by a ValueSlot, polled on a ContentLoader
 * thread, and reach the sound device stand-in (stubs/asoundrc, which pom.xml names for the tests and
 * which writes the PCM to ASOUND_FILE). Then the rules that mixing rests on.
 * A player that never stops polling fails by the time-out.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AudioTest {
	/**
	 * ASOUND_FILE must be set in the environment, and every output check rereads this whole file.
	 */
	private static final Path DEVICE_FILE = Path.of(System.getenv("ASOUND_FILE"));
	private static AppletInfo info;

	/** Adds level + k * step at each position k; children come from getFirstChild, then getNextChild. */
	static final class Node extends AudioNode {
		final Node[] children;
		final int level, step;
		/**
		 * cursor is the index of the next child that getNextChild hands out, and stepped is the
		 * sum of the lengths passed to renderStep, so a test can see that a node was advanced
		 * without rendering.
		 */
		int cursor, stepped;

		Node(int level, int step, Node... children) {
			this.level = level;
			this.step = step;
			this.children = children;
		}

		AudioNode getFirstChild() {
			// Resetting the cursor lets the same children be walked again on each call.
			cursor = 0;
			return getNextChild();
		}

		AudioNode getNextChild() {
			return cursor < children.length ? children[cursor++] : null;
		}

		/**
		 * Adds rather than overwrites, so several nodes sum into one buffer. The ramp restarts at
		 * level on each call: Node(1000, 1) with length 256 adds 1000 to 1255.
		 */
		void renderBuffer(int[] buffer, int offset, int length) {
			for (int k = 0; k < length; k++)
				buffer[offset + k] += level + k * step;
		}

		void renderStep(int length) {
			stepped += length;
		}

		int getLength() {
			return 0;
		}
	}

	/**
	 * Points client.cache at a temporary folder only while AppletInfo is built, then restores the
	 * previous setting or clears it.
	 */
	@BeforeAll
	static void openServices(@TempDir Path cache) {
		String setting = System.getProperty("client.cache");
		System.setProperty("client.cache", cache.toString());
		info = new AppletInfo(null);
		if (setting == null)
			System.clearProperty("client.cache");
		else
			System.setProperty("client.cache", setting);
	}

	/** 16-bit little-endian PCM of the values, each written channels times. */
	private static byte[] pcm(int channels, int... values) {
		// Writes the low byte and then the high byte, once per channel: pcm(2, 400) gives 0x90
		// 0x01 0x90 0x01.
		byte[] bytes = new byte[values.length * 2 * channels];
		int position = 0;
		for (int value : values)
			for (int channel = 0; channel < channels; channel++) {
				bytes[position++] = (byte) value;
				bytes[position++] = (byte) (value >> 8);
			}
		return bytes;
	}

	private static int indexOf(byte[] data, byte[] part) {
		// A plain search: on the first mismatching byte, the labelled continue moves on to the
		// next start, and -1 means the bytes never appear.
		outer: for (int start = 0; start + part.length <= data.length; start++) {
			for (int k = 0; k < part.length; k++)
				if (data[start + k] != part[k])
					continue outer;
			return start;
		}
		return -1;
	}

	@Test
	void nodeSamplesReachTheDeviceThroughTheSoundThread() throws Exception {
		Base37Util.setSampleRate(0, -92, false, 22050);
		ValueSlot player = new ValueSlot(info, 1);
		player.open(null, 4096);
		// One 256-sample mono block from this node is the ramp 1000 to 1255, which is the byte run
		// the loop below waits for.
		player.stream = new Node(1000, 1);
		ContentLoader thread = new ContentLoader();
		thread.appletInfo = info;
		thread.workers[1] = player;
		int[] block = new int[256];
		for (int k = 0; k < 256; k++)
			block[k] = 1000 + k;
		byte[] expected = pcm(1, block);
		try {
			// From here the thread polls the player in worker slot 1; the loop rereads the device
			// file every 20 ms and fails after 10 seconds.
			info.attach(thread, 10);
			long end = System.currentTimeMillis() + 10000;
			while (indexOf(Files.readAllBytes(DEVICE_FILE), expected) < 0) {
				assertTrue(System.currentTimeMillis() < end, "the node's block never reached the device");
				Thread.sleep(20);
			}
		} finally {
			// The test waits for running to drop before reset, so that reset does not overlap a
			// poll still in progress.
			thread.stopRequested = true;
			while (thread.running)
				Thread.sleep(5);
			player.reset();
		}
	}

	/** One poll mixes one block at most capacity; stereo doubles each sample, clamped to 16 bits. */
	@Test
	void pollHandsOnAtMostCapacityInStereoClampedTo16Bits() throws Exception {
		Base37Util.setSampleRate(0, -92, true, 8000);
		ValueSlot player = new ValueSlot(info, 1);
		player.open(null, 256);
		// Sample k is -40000 + 400k: k 0 clamps to -32768, k 100 is 0 and k 101 is 400 (bytes 400
		// to 407), and k 255 is 62000, which clamps to 32767 in the last 4 bytes.
		player.stream = new Node(-40000, 400);
		player.poll(0);
		player.reset();
		byte[] written = Files.readAllBytes(DEVICE_FILE);
		// 256 stereo frames of 2 bytes per channel make 1024 bytes.
		assertEquals(256 * 4, written.length);
		assertArrayEquals(pcm(2, -32768), Arrays.copyOfRange(written, 0, 4));
		assertArrayEquals(pcm(2, 0, 400), Arrays.copyOfRange(written, 400, 408));
		assertArrayEquals(pcm(2, 32767), Arrays.copyOfRange(written, 1020, 1024));
	}

	@Test
	void ratesOutside8000To48000AreRefused() {
		Base37Util.setSampleRate(0, -92, false, 8000);
		Base37Util.setSampleRate(0, -92, true, 48000);
		assertThrows(RuntimeException.class, () -> Base37Util.setSampleRate(0, -92, false, 7999));
		assertThrows(RuntimeException.class, () -> Base37Util.setSampleRate(0, -92, false, 48001));
		// The refused calls leave in place the last accepted setting, 48000 Hz with the flag set.
		assertEquals(48000, SceneRenderer.sampleFrequency);
		assertTrue(CacheStore.enabled);
	}

	@Test
	void limitsOver32768AreRefusedBeforeTheDevice() throws Exception {
		Base37Util.setSampleRate(0, -92, false, 22050);
		ValueSlot player = new ValueSlot(info, 1);
		assertThrows(IllegalArgumentException.class, () -> player.open(null, 32769));
		// Capacity stays 0 after the refusal, so the limit is checked before anything is opened.
		assertEquals(0, player.capacity);
		player.open(null, 32768);
		assertEquals(32768, player.capacity);
		player.reset();
	}

	@Test
	void inactiveNodeIsOnlyStepped() {
		Node node = new Node(1000, 1);
		node.active = false;
		int[] buffer = new int[8];
		// An inactive node adds nothing to its 4 slots but is still stepped by the full length.
		node.render(buffer, 2, 4);
		assertArrayEquals(new int[8], buffer);
		assertEquals(4, node.stepped);
	}

	@Test
	void markTreeMarksEveryNodeAndRewindsOwners() {
		Node leaf = new Node(0, 0), other = new Node(0, 0);
		// root has inner and other as children, and inner has leaf, so the marking has to reach
		// two levels down.
		Node inner = new Node(0, 0, leaf), root = new Node(0, 0, inner, other);
		AbstractSeedSource owner = new AbstractSeedSource() {
		};
		owner.position = 5;
		leaf.owner = owner;
		HuffmanCodec.markTree(false, root);
		for (Node node : List.of(root, inner, leaf, other))
			assertFalse(node.active);
		// The owner of leaf, the deepest node, is rewound from 5 to 0.
		assertEquals(0, owner.position);
	}

	/** Mu-law byte to 16-bit sample, divided by 256: both signs' loudest and quietest codes. */
	@Test
	void muLawTableEnds() {
		// Follows the standard mu-law decoding: 0x10 decodes to -15996, and -15996 / 256 gives
		// -62, while 0x7f and 0xff are the codes for zero.
		byte[] table = SoftwareRenderer.buildMuLawTable((byte) -63);
		assertEquals(-125, table[0x00]);
		assertEquals(125, table[0x80]);
		assertEquals(-62, table[0x10]);
		assertEquals(0, table[0x7f]);
		assertEquals(0, table[0xff]);
	}
}
