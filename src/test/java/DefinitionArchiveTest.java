/*
 * Checks DefinitionArchive.loadDefinitions on a configuration archive that SampleContent builds
 * and Unpacker unpacks. Each section lands in its own static tables in read order, the members
 * flag changes how members objects load, and a failed load is wrapped in a ChainedException. Entry
 * lookup by name is also checked, ignoring case: ChainedException.hashLookup gives an entry's data
 * offset, ResourceUtil.hashLookup its unpacked length, and ArchiveReader.readEntry its bytes. The
 * static tables are overwritten by each load and are not reset between tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DefinitionArchiveTest {
	private static byte[] config() throws Exception {
		return Unpacker.unpack(true, 65280, SampleContent.configFile());
	}

	@Test
	void loadsEverySectionInReadOrder() throws Exception {
		DefinitionArchive.loadDefinitions(config(), false, 97);
		// objects, the second a members object
		assertArrayEquals(new String[] { "Object 0", "Members object" }, Buffer.itemNames);
		assertArrayEquals(new String[] { "Examine 0", "You need to be a member to use this object" },
				CryptoTables.itemDescriptions);
		assertArrayEquals(new String[] { "Use 0", "" }, ErrorReporter.names);
		assertArrayEquals(new int[] { 3, 7 }, ErrorReporter.itemSprites);
		assertTrue(PolygonModel.itemSpriteCount >= 8);
		// Without the members flag, the members object gets 0 here instead of the 150 it keeps in
		// membersFlagKeepsMembersObjects, and Tables.spare marks it with 1.
		assertArrayEquals(new int[] { 100, 0 }, NodeRing.scratchArray);
		assertArrayEquals(new int[] { 0, 1 }, Tables.spare);
		assertArrayEquals(new int[] { 0, 1 }, wa.itemMembers);
		// npcs: 12 slots each, 255 read as -1
		assertArrayEquals(new String[] { "Npc 0", "Npc 1" }, db.E);
		assertArrayEquals(new int[] { 4, 5 }, ca.b);
		// Every npc has 12 slots; npc 0 fills 3 and npc 1 fills 4, and the rest read as -1.
		assertArrayEquals(new int[] { 20, 21, 22, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, client.npcSprites[0]);
		assertArrayEquals(new int[] { 20, 21, 22, 23, -1, -1, -1, -1, -1, -1, -1, -1 }, client.npcSprites[1]);
		assertArrayEquals(new String[] { "Talk-to 0", "Talk-to 1" }, NodeRing.scratchStrings);
		// textures, animations
		assertArrayEquals(new String[] { "subtexture 0", "subtexture 1" }, hb.c);
		assertArrayEquals(new int[] { 0xff0000, 0xff0001 }, hb.d);
		// scenery: a number written as text
		assertArrayEquals(new int[] { 12, -7 }, Buffer.intArr);
		assertArrayEquals(new int[] { 1, 4 }, da.b);
		// walls, roofs, floors
		assertArrayEquals(new int[] { -1, -2 }, GameApplet.H);
		assertArrayEquals(new int[] { 2, 3 }, wa.Rb);
		assertArrayEquals(new int[] { 65280, 65281 }, ReadBuffer.e);
		// the number between sections, then spells with rows of varying length
		assertEquals(7, db.ic);
		assertArrayEquals(new String[] { "A spell 0", "A spell 1" }, l.pb);
		// Spell rows differ in length: spell 0 has two values here and spell 1 has none.
		assertArrayEquals(new int[][] { { 30, 31 }, {} }, ContentLoader.cachedContent);
		assertArrayEquals(new int[][] { { 9 }, { 4, 5, 6 } }, HuffmanCodec.d);
		// prayers, last
		assertArrayEquals(new String[] { "A prayer 0", "A prayer 1" }, bb.g);
		assertArrayEquals(new int[] { 10, 15 }, DataCache.sectorSizes);
		// every byte of both entries read, and the sources released
		assertEquals(SampleContent.numbers().length, ObjectDefinition.integerPosition);
		assertEquals(SampleContent.strings().length, PacketStream.stringPosition);
		// A successful load clears both sources, while a failed one leaves them set, as
		// failedLoadIsWrappedWithItsCall shows.
		assertNull(SeedSourceBase.integerData);
		assertNull(ReadBuffer.stringData);
	}

	@Test
	void membersFlagKeepsMembersObjects() throws Exception {
		DefinitionArchive.loadDefinitions(config(), true, 97);
		assertArrayEquals(new String[] { "Object 0", "Object 1" }, Buffer.itemNames);
		assertArrayEquals(new int[] { 100, 150 }, NodeRing.scratchArray);
		assertArrayEquals(new int[] { 0, 0 }, Tables.spare);
	}

	@Test
	void entriesFoundByNameInAnyCase() throws Exception {
		byte[] stored = { 1, 2, 3 };
		byte[] text = SampleContent.strings();
		// an empty entry starts where the next one does
		byte[] archive = SampleContent.archive(new String[] { "a.dat", "empty.txt", "Long-Name.dat" },
				new byte[][] { stored, {}, text }, new boolean[] { false, false, true });
		// Entry data starts after a 2-byte count and 10 bytes per entry, so at 2 + 30 = 32.
		// a.dat's 3 bytes put Long-Name.dat at 35, and the empty entry adds nothing.
		int second = 2 + 30 + stored.length;
		assertEquals(32, ChainedException.hashLookup("A.DAT", -36, archive));
		assertEquals(second, ChainedException.hashLookup("long-name.DAT", -36, archive));
		assertEquals(0, ChainedException.hashLookup("missing.dat", -36, archive));
		// The packed entry reports the length of its unpacked text, not its stored size.
		assertEquals(text.length, ResourceUtil.hashLookup(-46, archive, "LONG-NAME.dat"));
		assertEquals(3, ResourceUtil.hashLookup(-46, archive, "a.dat"));
		assertEquals(0, ResourceUtil.hashLookup(-46, archive, "missing.dat"));
		assertArrayEquals(stored, ArchiveReader.readEntry(0, 8, "a.dat", archive));
		assertArrayEquals(text, ArchiveReader.readEntry(0, 8, "long-name.dat", archive));
		assertArrayEquals(new byte[0], ArchiveReader.readEntry(0, 8, "empty.txt", archive));
		assertNull(ArchiveReader.readEntry(0, 8, "missing.dat", archive));
	}

	@Test
	void failedLoadIsWrappedWithItsCall() throws Exception {
		// integer.dat holds a single byte, so loading runs out of numbers.
		byte[] archive = SampleContent.archive(new String[] { "string.dat", "integer.dat" },
				new byte[][] { SampleContent.strings(), { 0 } }, new boolean[] { false, false });
		ChainedException e = assertThrows(ChainedException.class,
				() -> DefinitionArchive.loadDefinitions(archive, false, 97));
		// The message ends with the failed call, its array argument shown as {...}.
		assertTrue(e.message.endsWith("n.B({...},false,97)"), e.message);
		// the sources stay set after a failure
		assertNotNull(ReadBuffer.stringData);
	}
}
