/*
 * Builds PolygonModels from binary bytes, from a base-64 text file and by adding vertices and
 * faces, then checks projection against the static frustum bounds, transforms, lighting, splitting
 * and copying with hand-traced numbers. The frustum statics are reset wide before each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PolygonModelTest {
	/**
	 * The value the model holds where a face has no texture, texture info or intensity, as the
	 * assertions show.
	 */
	private static final int NO_COLOUR = 12345678;
	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00a3$";

	@BeforeEach
	void wideFrustum() {
		ClipOrigin.frustumMinX = -5000;
		ClipBounds.frustumMaxX = 5000;
		PolygonModel.frustumMinY = -5000;
		ClipBounds.frustumMaxY = 5000;
		NearClip.frustumMinZ = 1;
		FarClip.frustumMaxZ = 5000;
	}

	/** Vertices (0,0,0) (100,0,0) (0,100,0) (0,0,-100); faces {0,1,2} and {0,1,3}, shaded per vertex. */
	private static PolygonModel binaryModel() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Three leading bytes skipped by the offset 3 below, then the vertex and face counts, x
		// for every vertex, then every y, then every z.
		out.write(new byte[3]);
		out.writeShort(4);
		out.writeShort(2);
		for (int value : new int[] { 0, 100, 0, 0, 0, 0, 100, 0, 0, 0, 0, -100 })
			out.writeShort(value);
		out.write(new byte[] { 3, 3 });
		// Face textures then texture info; 32767 in either comes back as NO_COLOUR.
		for (int value : new int[] { 32767, -5, 7, 32767 })
			out.writeShort(value);
		// One byte per face, 1 and 2, which leaves faceIntensity at NO_COLOUR, then the corners as
		// single bytes.
		out.write(new byte[] { 1, 2, 0, 1, 2, 0, 1, 3 });
		return new PolygonModel(bytes.toByteArray(), 3, false);
	}

	private static void project(PolygonModel model, int nearZ, int roll) {
		model.project(nearZ, 0, 0, roll, 0, 0, 0, -50, 9);
	}

	private static void put(ByteArrayOutputStream out, int... values) {
		for (int value : values) {
			// The 131072 bias lets values down to -131072 fit three digits, as 64 * 64 * 64 =
			// 262144; 5 becomes 131077, digits 32, 0 and 5.
			value += 131072;
			out.write(DIGITS.charAt(value >> 12));
			out.write(DIGITS.charAt(value >> 6 & 63));
			out.write(DIGITS.charAt(value & 63));
		}
	}

	@Test
	void modelsReadFromBinaryDataAndText(@TempDir Path folder) throws Exception {
		PolygonModel model = binaryModel();
		assertEquals(4, model.vertexCount);
		assertEquals(2, model.faceCount);
		assertArrayEquals(new int[] { 0, 0, 0, -100 }, model.originalZ);
		assertArrayEquals(new int[] { 0, 1, 3 }, model.faceVertices[1]);
		assertArrayEquals(new int[] { NO_COLOUR, -5 }, model.faceTexture);
		assertArrayEquals(new int[] { 7, NO_COLOUR }, model.faceTexInfo);
		assertArrayEquals(new int[] { NO_COLOUR, NO_COLOUR }, model.faceIntensity);
		// corners take two bytes from 256 vertices on
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(300);
		out.writeShort(1);
		for (int index = 0; index < 900; index++)
			out.writeShort(index < 300 ? index : 0);
		out.write(3);
		// One face of three corners; its five zero bytes fill the texture, the texture info and
		// the per-face byte.
		out.write(new byte[5]);
		for (int corner : new int[] { 0, 256, 299 })
			out.writeShort(corner);
		PolygonModel big = new PolygonModel(bytes.toByteArray(), 0, false);
		assertArrayEquals(new int[] { 0, 256, 299 }, big.faceVertices[0]);

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Counts 5 and 2, then each vertex as an x, y, z triple, unlike the binary form; the fifth
		// repeats (100, 0, 0).
		put(body, 5, 2, 0, 0, 0, 100, 0, 0, 0, 100, 0, 0, 0, -100, 100, 0, 0);
		body.write('\n');
		put(body, 3, 123456, 7, 2, 640, 128, 0, 0, 1, 2, 4, 9);
		body.write('\r');
		body.write('\n');
		put(body, 3, -5, 123456, 0, 600, 100, 1, 0, 1, 3);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The body is preceded by its byte count as one three-digit number.
		put(file, body.size());
		body.writeTo(file);
		Path path = folder.resolve("model.txt");
		Files.write(path, file.toByteArray());
		AppletInfo saved = Tables.appletInfo;
		Tables.appletInfo = null;
		try {
			PolygonModel text = new PolygonModel(path.toString());
			// the repeated fifth vertex is the second one
			assertEquals(4, text.vertexCount);
			assertArrayEquals(new int[] { 0, 0, 0, -100, 0 }, text.originalZ);
			assertEquals(2, text.faceCount);
			assertArrayEquals(new int[] { 0, 1, 3 }, text.faceVertices[1]);
			assertArrayEquals(new int[] { NO_COLOUR, -5 }, text.faceTexture);
			assertArrayEquals(new int[] { 7, NO_COLOUR }, text.faceTexInfo);
			assertArrayEquals(new int[] { 0, NO_COLOUR }, text.faceIntensity);
			assertEquals(100, text.lightAmbient);

			// A missing file yields an empty model rather than an exception.
			PolygonModel missing = new PolygonModel(folder.resolve("none.txt").toString());
			assertEquals(0, missing.vertexCount);
			assertEquals(0, missing.faceCount);
		} finally {
			Tables.appletInfo = saved;
		}
	}

	@Test
	void projectAgainstTheFrustum() throws Exception {
		PolygonModel model = binaryModel();
		// The translation is 10 in x, 20 in y and 1000 in z.
		model.setTranslation(10, false, 1000, 20);
		project(model, 10, 0);
		assertTrue(model.isVisible);
		assertArrayEquals(new int[] { 10, 110, 10, 10 }, model.viewX);
		assertArrayEquals(new int[] { 1000, 1000, 1000, 900 }, model.viewZ);
		// Divided by z after a shift of 9: 10 * 512 / 1000 = 5 and 110 * 512 / 1000 = 56; vertex 3
		// at z 900 gives y 20 * 512 / 900 = 11.
		assertArrayEquals(new int[] { 5, 56, 5, 5 }, model.projectX);
		assertArrayEquals(new int[] { 10, 10, 61, 11 }, model.projectY);
		// nearer than nearZ: not divided
		project(model, 950, 0);
		assertEquals(10 << 9, model.projectX[3]);
		assertEquals(20 << 9, model.projectY[3]);
		// camera roll by half a turn
		project(model, 10, 512);
		// 512 is half a turn, so x 110 and y 20 turn to -110 and -20.
		assertEquals(-110, model.viewX[1]);
		assertEquals(-20, model.viewY[1]);
		// touching the frustum is inside; one past it on any side is outside, and nothing is projected
		FarClip.frustumMaxZ = 900;
		project(model, 10, 0);
		assertTrue(model.isVisible);
		for (int side = 0; side < 6; side++) {
			wideFrustum();
			switch (side) {
			case 0 -> FarClip.frustumMaxZ = 899;
			case 1 -> NearClip.frustumMinZ = 1001;
			case 2 -> ClipBounds.frustumMaxX = 9;
			case 3 -> ClipOrigin.frustumMinX = 111;
			case 4 -> ClipBounds.frustumMaxY = 19;
			default -> PolygonModel.frustumMinY = 121;
			}
			model.projectX[1] = -1;
			project(model, 10, 0);
			assertFalse(model.isVisible, "side " + side);
			assertEquals(-1, model.projectX[1]);
		}
	}

	@Test
	void transformsApplyInOrder() throws Exception {
		PolygonModel model = binaryModel();
		model.setTranslation(10, false, 1000, 20);
		// A rotation of 64 turns vertex 1, (100, 0, 0), to (0, -100, 0): viewX 10 and viewY -80
		// after translation.
		model.setRotation(0, 64, 100, 0);
		project(model, 10, 0);
		assertEquals(10, model.viewX[1]);
		assertEquals(-80, model.viewY[1]);
		// Another 64 brings it to (-100, 0, 0); with 5 more x translation, viewX is -100 + 15 =
		// -85 and viewY 0 + 20.
		model.rotateBy(64, 0, -22380, 0);
		model.translateBy((byte) 100, 5, 0, 0);
		project(model, 10, 0);
		assertEquals(-85, model.viewX[1]);
		assertEquals(20, model.viewY[1]);
		// the originals stay as read
		assertEquals(100, model.originalX[1]);
		PolygonModel twin = binaryModel();
		// copyTransform carries translation and rotation over, so the twin projects identically.
		twin.copyTransform(0, model);
		project(twin, 10, 0);
		assertArrayEquals(model.viewX, twin.viewX);
	}

	@Test
	void lighting() throws Exception {
		PolygonModel model = binaryModel();
		model.setTranslation(0, false, 1000, 0);
		project(model, 10, 0);
		// default light (180, 155, 95): normals (0, 0, 255) and (0, 256, 0) summed at the shared edge
		assertArrayEquals(new int[] { 62, 62, 47, 77 }, model.vertexShade);
		model.setLighting(0, (byte) -58, 256, 32, 32, 0);
		assertEquals(128, model.lightAmbient);
		assertArrayEquals(new int[] { 51, 51, 102, 0 }, model.vertexShade);
		// every face flat
		model.setLightPosition(true, 32, 0, 32, 256, false, 0);
		assertArrayEquals(new int[] { 0, 102 }, model.faceIntensity);
		model.setLight(0, 512, -100, 0);
		assertArrayEquals(new int[] { 102, 0 }, model.faceIntensity);
	}

	@Test
	void splitCopyAndCreateCopy() throws Exception {
		PolygonModel grid = new PolygonModel(12, 4);
		int[][] triangles = { { 10, 10, 50, 10, 10, 50 }, { 130, 10, 170, 10, 130, 50 }, { 130, 130, 170, 130, 130, 170 },
				{ 50, 10, 10, 50, 50, 50 } };
		for (int face = 0; face < 4; face++) {
			int[] corners = new int[3];
			for (int corner = 0; corner < 3; corner++)
				corners[corner] = grid.findOrAddVertex(triangles[face][corner * 2], 12627, 0, triangles[face][corner * 2 + 1]);
			assertEquals(face, grid.addFace(face + 1, corners, (byte) -97, 3, 0));
		}
		// piece 0's six corners are four vertices, within the limit of 4
		PolygonModel[] pieces = grid.split(0, 111, 0, 4, 128, 2, 4, 128, false);
		// Pieces are 128-unit cells, two across: face 2 at x and z 130 to 170 falls in cell 3,
		// face 1 in cell 1 and none in cell 2.
		assertArrayEquals(new int[] { 2, 1, 0, 1 },
				Arrays.stream(pieces).mapToInt(piece -> piece.faceCount).toArray());
		assertEquals(4, pieces[0].vertexCount);
		assertArrayEquals(new int[] { 1, 4 }, pieces[0].faceTexture);
		assertEquals(3, pieces[3].faceTexture[0]);
		int[] corners = pieces[3].faceVertices[0];
		// Pieces keep the original coordinates and size their arrays to their own vertices, three
		// for piece 3.
		assertEquals(170, pieces[3].originalX[corners[1]]);
		assertEquals(170, pieces[3].originalZ[corners[2]]);
		assertEquals(3, pieces[3].projectX.length);

		PolygonModel model = binaryModel();
		model.hasAlpha = true;
		model.setTranslation(5, false, 0, 0);
		PolygonModel copy = model.copy((byte) 16);
		// the translation is committed into both
		assertArrayEquals(new int[] { 5, 105, 5, 5 }, Arrays.copyOf(copy.originalX, 4));
		assertArrayEquals(new int[] { 5, 105, 5, 5 }, model.originalX);
		assertTrue(copy.hasAlpha);
		assertArrayEquals(new int[] { NO_COLOUR, -5 }, copy.faceTexture);
		// createCopy with every flag false leaves hasAlpha off and faceIntensity unset but keeps
		// the faces.
		PolygonModel created = model.createCopy((byte) 100, false, false, false, false);
		assertFalse(created.hasAlpha);
		assertArrayEquals(model.faceVertices[1], created.faceVertices[1]);
		assertArrayEquals(new int[] { NO_COLOUR, NO_COLOUR }, created.faceIntensity);
	}
}
