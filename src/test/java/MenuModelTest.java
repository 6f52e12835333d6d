/*
 * Checks MenuModel on a surface built fresh for each test: entries stored by several add methods,
 * drawn as a translucent box of text rows, hit-tested, sorted by key and removed. Pixel checks
 * compare with a second surface drawn by hand.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The menu on the surface, with font 1. findEntryAt and hitTest both take the box's top
 * before the mouse y.
 */
class MenuModelTest {
	private SoftwareRenderer surface;
	private int lineHeight;

	@BeforeEach
	void surface() throws Exception {
		surface = new SoftwareRenderer(240, 120, 10, FontTest.shell());
		lineHeight = 1 + surface.getFontHeight(1, (byte) 0);
	}

	@Test
	void entriesAreAddedDrawnHitTestedSortedAndRemoved() throws Exception {
		MenuModel menu = new MenuModel(surface, 1);
		menu.addChoice(3, 0, "Goblin", "Attack", true);
		menu.addDefault("Walk here", 0, 0, 0, 0, 0, 1, "");
		menu.addAction(-116, 0, "Examine", 0, 0, 2, "Goblin");
		// Each line is option, space, target, so an empty target still leaves the trailing space.
		String[] lines = { "Attack Goblin", "Walk here ", "Examine Goblin" };
		int width = 0;
		for (String line : lines)
			width = Math.max(width, 5 + surface.getStringWidth(3, line, 1));

		// The mouse is over the second line: it is drawn in yellow, the others in white.
		int mouseY = 20 + lineHeight + lineHeight / 2;
		// hitTest also draws the menu, which is why the surface is compared below with no other
		// draw call.
		assertEquals(1, menu.hitTest(20, mouseY, 30, 10, true));
		SoftwareRenderer expected = new SoftwareRenderer(240, 120, 10, FontTest.shell());
		expected.drawTranslucentBox(10, 3 * lineHeight, width, (byte) 0, 160, 0xd0d0d0, 20);
		for (int index = 0; index < 3; index++)
			expected.drawString(lines[index], index == 1 ? 0xffff00 : 0xffffff, 12, 1, 17 + lineHeight * (index + 1), 0);
		assertArrayEquals(expected.pixels, surface.pixels);
		assertEquals(1, menu.findEntryAt(20, mouseY, 10, (byte) 104, 30));

		// The keys are 3 for Attack, 1 for Walk here and 2 for Examine, so the order becomes Walk
		// here, Examine, Attack.
		menu.sortEntries((byte) -48);
		assertEquals("Walk here", menu.getPrefix(17128, 0));
		assertEquals("Examine", menu.getPrefix(17128, 1));
		menu.removeEntry(0, 18949);
		// After the first removal only two entries remain, so index 2 removes nothing.
		menu.removeEntry(2, 18949);
		assertEquals(2, menu.getCount(111));
		assertEquals("Examine", menu.getPrefix(17128, 0));
		assertEquals("Attack", menu.getPrefix(17128, 1));
		assertEquals(-1, menu.findEntryAt(20, 20 + 2 * lineHeight + 2, 10, (byte) 104, 30));
	}

	@Test
	void eachAddMethodStoresTheOptionItsTargetAndItsValues() {
		MenuModel menu = new MenuModel(surface, 1);
		// Each add method takes its values in its own order; the arrays below give each entry's
		// option, target, key and x.
		menu.addDefault("Use", 11, 12, 13, 14, 15, 16, "Rope");
		menu.addTitled("Talk-to", 21, "Title", -15, "b", "Man");
		menu.addLine("", -45, "Cancel", 31);
		menu.addAction(-116, 41, "Take", 42, 43, 44, "Coins");
		menu.addHeader(true, 51, 52, "Door", 53, "Open");
		menu.addChoice(61, 62, "Tree", "Chop", true);
		menu.insertOption(71, 72, 73, 74, "Bank", "Use-quickly", (byte) -1, 75, 76);
		String[][] lines = { { "Use", "Rope" }, { "Talk-to", "Man" }, { "Cancel", "" }, { "Take", "Coins" },
				{ "Open", "Door" }, { "Chop", "Tree" }, { "Use-quickly", "Bank" } };
		// The entries from addTitled and addLine read key 0.
		int[] keys = { 16, 0, 0, 44, 52, 61, 74 };
		int[] xs = { 11, 21, 31, 42, 51, 62, 76 };
		int width = 0;
		for (int index = 0; index < lines.length; index++) {
			assertEquals(lines[index][0], menu.getPrefix(17128, index));
			assertEquals(lines[index][1], menu.getName(-23832, index));
			assertEquals(keys[index], menu.getKey((byte) 85, index));
			assertEquals(xs[index], menu.getX(index, -3));
			width = Math.max(width, 5 + surface.getStringWidth(3, lines[index][0] + " " + lines[index][1], 1));
		}
		assertEquals(width, menu.getBoxWidth((byte) -15));
		assertEquals(7 * lineHeight, menu.getBoxHeight(-74));
		int[] values = { menu.getWidth(0, -1), menu.getLevel(0, -16346), menu.getMode((byte) -102, 0),
				menu.getFlags(0, (byte) -59), menu.getWidth(6, -1), menu.getLevel(6, -16346),
				menu.getMode((byte) -102, 6), menu.getFlags(6, (byte) -59) };
		// Entry 0 from addDefault gives width 13, level 12, mode 14 and flags 15; entry 6 from
		// insertOption gives 72, 75, 71 and 73.
		assertArrayEquals(new int[] { 13, 12, 14, 15, 72, 75, 71, 73 }, values);
		assertEquals("Title", menu.getText(1, (byte) 96));
	}

	@Test
	void aHitCountsOnlyInsideTheBox() {
		// With the box at left 10 and top 20, the top edge y 20 and left edge x 10 miss while 21
		// and 11 hit; right - 1 hits and right misses.
		MenuModel menu = new MenuModel(surface, 1);
		assertEquals(-1, menu.findEntryAt(20, 25, 10, (byte) 104, 30));
		menu.addChoice(1, 0, "Goblin", "Attack", true);
		menu.addChoice(2, 0, "Goblin", "Examine", true);
		int right = 10 + menu.getBoxWidth((byte) -15);
		assertEquals(0, menu.findEntryAt(20, 21, 10, (byte) 104, 11));
		assertEquals(1, menu.findEntryAt(20, 19 + 2 * lineHeight, 10, (byte) 104, right - 1));
		assertEquals(-1, menu.findEntryAt(20, 20, 10, (byte) 104, 30));
		assertEquals(-1, menu.findEntryAt(20, 21 + 2 * lineHeight, 10, (byte) 104, 30));
		assertEquals(-1, menu.findEntryAt(20, 25, 10, (byte) 104, 10));
		assertEquals(-1, menu.findEntryAt(20, 25, 10, (byte) 104, right));
	}

	@Test
	void theHoverLineComesFirstInCyan() {
		// The title fills the first row, so the box is two rows high and a hit on that row reports
		// -2.
		MenuModel menu = new MenuModel(surface, 1, "Choose option");
		menu.addChoice(1, 0, "Goblin", "Attack", true);
		assertEquals(2 * lineHeight, menu.getBoxHeight(-74));
		assertEquals(-2, menu.findEntryAt(20, 22, 10, (byte) 104, 30));
		assertEquals(0, menu.findEntryAt(20, 22 + lineHeight, 10, (byte) 104, 30));
		// A y below the box returns -1 but still draws; the title row is then searched for a pixel
		// with no red and full blue, as cyan has.
		assertEquals(-1, menu.hitTest(20, 100, 30, 10, true));
		boolean cyan = false;
		for (int y = 20; y < 20 + lineHeight; y++)
			for (int x = 10; x < 100; x++)
				cyan |= (surface.pixels[y * 240 + x] & 0xff00ff) == 0xff;
		assertTrue(cyan);
	}

	@Test
	void entriesAreSortedByKey() {
		MenuModel menu = new MenuModel(surface, 1);
		// Negative and zero keys sort ahead of the positive ones.
		int[] keys = { 5, -1, 30, 0, 7 };
		for (int key : keys)
			menu.addChoice(key, 0, "", "k" + key, true);
		menu.sortEntries((byte) -48);
		String order = "";
		for (int index = 0; index < keys.length; index++)
			order += menu.getPrefix(17128, index) + " ";
		assertEquals("k-1 k0 k5 k7 k30 ", order);
	}

	@Test
	void otherCheckValuesSortAndAddOnceMore() {
		MenuModel menu = new MenuModel(surface, 1);
		menu.addChoice(2, 0, "Tree", "Chop", true);
		menu.addChoice(1, 0, "Tree", "Examine", true);
		// With 0 in place of -48, sorting still puts key 1 first, and the count afterwards reads
		// 4.
		menu.sortEntries((byte) 0);
		assertEquals("Examine", menu.getPrefix(17128, 0));
		assertEquals("Tree", menu.getName(0, 1));
		assertEquals(4, menu.getCount(111));
	}
}
