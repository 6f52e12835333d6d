import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * drawWithRenderer draws ids below 5000 itself and routes the others to the client's
 * player, NPC, item and effect draws, which draw through the client's surface.
 */
class SpriteRoutingTest {
	private static client game;

	@BeforeAll
	static void client() throws Exception {
		game = new client(new URL("http://127.0.0.1:1/"));
		game.renderer = new SoftwareRenderer(40, 30, 15000, game);
		// Routed draws go back through the client, which draws on this surface.
		game.renderer.renderer = game;
		// Sprite id is one pixel of colour id + 1; sprite 10 is two pixels wide.
		for (int id : new int[] { 0, 1, 11, 12, 13, 14, 4999, 14999 }) {
			game.renderer.spritePixels[id] = new int[] { id + 1 };
			game.renderer.spriteWidth[id] = game.renderer.spriteHeight[id] = 1;
		}
		game.renderer.spritePixels[10] = new int[] { 11, 11 };
		game.renderer.spriteWidth[10] = 2;
		game.renderer.spriteHeight[10] = 1;
		// NPC layers, bottom first, -1 empty: NPC 0 is sprite 11 over sprite 10.
		client.npcSprites = new int[20000][];
		client.npcSprites[0] = new int[] { 10, -1, 11, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		client.npcSprites[19999] = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 12 };
		// Item sprite indexes from the definitions.
		ErrorReporter.itemSprites = new int[10000];
		ErrorReporter.itemSprites[0] = 13;
		ErrorReporter.itemSprites[9999] = 14;
	}

	@ParameterizedTest
	@CsvSource({ "4999, 4999", "5000, 0", "19999, 14999", "39999, 12", "40000, 13", "49999, 14", "50001, 1" })
	void eachIdRangeDrawsItsSprite(int id, int sprite) {
		java.util.Arrays.fill(game.renderer.pixels, 0);
		game.renderer.drawWithRenderer(-31782, 5, 1, 0, 2, 3, id, 0);
		// Every draw here puts its first pixel at row 5, column 3.
		assertEquals(sprite + 1, game.renderer.pixels[5 * 40 + 3]);
	}

	@Test
	void anNpcIsDrawnLayerByLayer() {
		java.util.Arrays.fill(game.renderer.pixels, 0);
		game.renderer.drawWithRenderer(-31782, 5, 1, 0, 2, 3, 20000, 0);
		assertEquals(12, game.renderer.pixels[5 * 40 + 3]);
		// The two-pixel sprite 10 shows beside sprite 11, which covers its first pixel.
		assertEquals(11, game.renderer.pixels[5 * 40 + 4]);
	}
}
