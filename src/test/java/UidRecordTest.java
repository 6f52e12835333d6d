/*
 * Checks that a 24-byte record saved through DefinitionArchive.writeBuffer into GameApplet.idFile
 * is what GameFrame.sendHandshake writes. A fresh file or an all-zero record sends 24 bytes of -1,
 * and no file sends 24 zeros.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The uid record saved by DefinitionArchive.writeBuffer and sent by GameFrame.sendHandshake. */
class UidRecordTest {
	@TempDir
	File folder;

	@AfterEach
	void forget() {
		// idFile is static and points into a temporary folder that is removed after each test.
		GameApplet.idFile = null;
	}

	private static byte[] handshake() {
		Buffer buffer = new Buffer(new byte[30]);
		GameFrame.sendHandshake(-28489, buffer);
		// The handshake writes exactly 24 bytes from the start of the buffer.
		assertEquals(24, buffer.pos);
		return Arrays.copyOf(buffer.buffer, 24);
	}

	@Test
	void theSavedRecordIsWrittenIntoTheHandshake() throws IOException {
		GameApplet.idFile = new FileBuffer(new RandomFileStream(new File(folder, "uid.dat"), "rw", 25L), 24, 0);
		Buffer record = new Buffer(new byte[24]);
		for (int index = 0; index < 24; index++)
			record.writeByte(index + 1, (byte) 100);
		DefinitionArchive.writeBuffer(record, 0, 24);
		// Only the 24 record bytes reach the file.
		assertEquals(24, new File(folder, "uid.dat").length());
		byte[] expected = Arrays.copyOf(record.buffer, 24);
		assertArrayEquals(expected, handshake());
	}

	@Test
	void aMissingOrZeroRecordIsSentAsMinusOnes() throws IOException {
		byte[] minusOnes = new byte[24];
		Arrays.fill(minusOnes, (byte) -1);
		GameApplet.idFile = new FileBuffer(new RandomFileStream(new File(folder, "empty.dat"), "rw", 25L), 24, 0);
		assertArrayEquals(minusOnes, handshake());
		DefinitionArchive.writeBuffer(new Buffer(new byte[24]), 0, 24);
		assertArrayEquals(minusOnes, handshake());
		GameApplet.idFile = null;
		// With no file, the handshake bytes stay zero.
		assertArrayEquals(new byte[24], handshake());
	}
}
