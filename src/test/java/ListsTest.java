/*
 * Tests NodeRing ordering, sorting keys with values, pooled buffer handout, the monotonic clock
 * and resource reading. Several tests write shared statics; the clock and resource tests put back
 * what they change.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListsTest {
	/**
	 * nextNode is given no node, so the ring keeps its own cursor and each walk must start with
	 * firstNode.
	 */
	private static List<SeedSourceBase> walk(NodeRing ring) {
		List<SeedSourceBase> nodes = new ArrayList<>();
		for (SeedSourceBase node = ring.firstNode((byte) -119); node != null; node = ring.nextNode(7798))
			nodes.add(node);
		return nodes;
	}

	@Test
	void ringKeepsItsOrder() {
		NodeRing ring = new NodeRing();
		assertNull(ring.firstNode((byte) -119));
		SeedSourceBase a = new SeedSourceBase(), b = new SeedSourceBase(), c = new SeedSourceBase();
		// addFirst pushes to the head and inserting before the sentinel appends at the tail: a,
		// then b in front, then c at the end gives b, a, c.
		ring.addFirst(3, a);
		ring.addFirst(3, b);
		SocketPump.insertBefore(ring.sentinel, (byte) 15, c);
		assertEquals(List.of(b, a, c), walk(ring));
		// links before its anchor, moving a node that is in a list
		SocketPump.insertBefore(b, (byte) 15, c);
		assertEquals(List.of(c, b, a), walk(ring));
		// unlink detaches b and clears both links; the second unlink below, on a detached node,
		// must do nothing.
		b.unlink((byte) -9);
		assertEquals(List.of(c, a), walk(ring));
		assertNull(b.prev);
		assertNull(b.next);
		b.unlink((byte) -9);
		// a is already linked, so addFirst moves it to the head rather than adding it twice.
		ring.addFirst(3, a);
		assertEquals(List.of(a, c), walk(ring));
	}

	@Test
	void sortsKeysWithTheirValues() {
		int[] keys = new int[200];
		Integer[] values = new Integer[200];
		Random random = new Random(3);
		for (int index = 0; index < keys.length; index++) {
			keys[index] = random.nextInt(40) - 20;
			// Each value is key * 1000 + index, so values are unique and floorDiv recovers a
			// negative key: -20 * 1000 + 5 = -19995 gives -20.
			values[index] = keys[index] * 1000 + index;
		}
		Buffer.sortByKey(1470570684, keys, values);
		int[] sorted = keys.clone();
		Arrays.sort(sorted);
		assertArrayEquals(sorted, keys);
		for (int index = 0; index < keys.length; index++)
			assertEquals(keys[index], Math.floorDiv(values[index], 1000));
		assertEquals(200, Arrays.stream(values).distinct().count());
		int[] part = { 9, 8, 7, 6, 5 };
		Object[] names = { "9", "8", "7", "6", "5" };
		// Only indexes 1 to 3 are sorted, with names moving alongside: 8, 7, 6 become 6, 7, 8
		// while 9 and 5 stay.
		ResourceUtil.sortParallel(256, 3, part, 1, names);
		assertArrayEquals(new int[] { 9, 6, 7, 8, 5 }, part);
		assertArrayEquals(new Object[] { "9", "6", "7", "8", "5" }, names);
	}

	@Test
	void pooledBuffersAreHandedOutOnce() {
		byte[] pooled = new byte[5000];
		// One 5000-byte array sits in the pool; a request of that size takes it, empties the slot
		// and drops the count to 0.
		ByteBuffer.largeBuffers[0] = pooled;
		ObjectDefinition.largeBufferCount = 1;
		assertSame(pooled, ResourceUtil.allocateBuffer(5000, 101));
		assertNull(ByteBuffer.largeBuffers[0]);
		assertEquals(0, ObjectDefinition.largeBufferCount);
		byte[] fresh = ResourceUtil.allocateBuffer(5000, 101);
		assertNotSame(pooled, fresh);
		assertEquals(5000, fresh.length);
		assertEquals(7, ResourceUtil.allocateBuffer(7, 101).length);
	}

	@Test
	void clockNeverGoesBack() throws Exception {
		Field last = TimeSource.class.getDeclaredField("lastMillis");
		Field offset = TimeSource.class.getDeclaredField("timeOffset");
		last.setAccessible(true);
		offset.setAccessible(true);
		long first = TimeSource.monotonicMillis(true);
		assertTrue(Math.abs(first - System.currentTimeMillis()) < 1000);
		long savedOffset = offset.getLong(null);
		// a wall clock that was a minute ahead: the returned time holds
		last.setLong(null, System.currentTimeMillis() + 60000);
		long held = TimeSource.monotonicMillis(true);
		assertTrue(held >= first + 60000);
		assertTrue(TimeSource.monotonicMillis(true) >= held);
		// timeOffset goes back to its saved value so what this test did to it does not carry into
		// later calls.
		offset.setLong(null, savedOffset);
	}

	@Test
	void resourceReadIntoBuffer(@TempDir Path folder) throws Exception {
		AppletInfo saved = Tables.appletInfo;
		// With appletInfo cleared, readResource opens the path given.
		Tables.appletInfo = null;
		try {
			Path file = folder.resolve("data.bin");
			Files.write(file, new byte[] { 1, 2, 3, 4, 5 });
			byte[] buffer = new byte[10];
			Arrays.fill(buffer, (byte) 9);
			ErrorReporter.readResource(buffer, 2, 4, file.toString());
			assertArrayEquals(new byte[] { 9, 9, 1, 2, 3, 4, 9, 9, 9, 9 }, buffer);
			// a shorter resource leaves the rest of the buffer
			ErrorReporter.readResource(buffer, 4, 6, file.toString());
			assertArrayEquals(new byte[] { 9, 9, 1, 2, 1, 2, 3, 4, 5, 9 }, buffer);
			assertThrows(FileNotFoundException.class,
					() -> ErrorReporter.readResource(buffer, 0, 1, folder.resolve("none").toString()));
		} finally {
			Tables.appletInfo = saved;
		}
	}
}
