/*
 * Runs SocketPump over a loopback socket pair built for each test, checking that packets keep body
 * and opcode, that time-outs and write errors surface through flush calls, and how PacketStream
 * frames lengths and Buffer encodes values, RSA blocks and CRCs.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Packets over a loopback socket through SocketPump, with the ISAAC opcode shift. */
class PacketStreamTest {
	@TempDir
	File folder;
	private ServerSocket listener;
	private SocketPump client;
	private SocketPump server;

	@BeforeEach
	void connect() throws IOException {
		System.setProperty("client.cache", folder.getPath());
		AppletInfo info = new AppletInfo(null);
		// Port 0 takes a free port; the client connects before accept, so accept returns at once
		// with the server end.
		listener = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		Socket near = new Socket(java.net.InetAddress.getLoopbackAddress(), listener.getLocalPort());
		client = new SocketPump(near, info);
		server = new SocketPump(listener.accept(), info);
	}

	@AfterEach
	void close() throws IOException {
		client.clearError((byte) -120);
		server.clearError((byte) -120);
		listener.close();
	}

	/** Waits up to five seconds for a whole packet. */
	private static int receive(SocketPump stream, Buffer packet) throws InterruptedException {
		// 500 tries 10 ms apart make the five seconds; receive gives 0 until a whole packet is in.
		for (int tries = 0; tries < 500; tries++) {
			int length = stream.receive(-18306, packet);
			if (length > 0)
				return length;
			Thread.sleep(10);
		}
		return 0;
	}

	private static void send(SocketPump stream, int opcode, byte[] body) throws IOException {
		// flushIfFull starts a packet with its opcode, the body is appended, then flush sends it.
		stream.flushIfFull(opcode, -30685);
		stream.buffer.writeBytes(body.length, 0, body, 2);
		stream.flush((byte) -111);
	}

	@Test
	void packetsOfBothLengthFormsArriveWithTheirOpcodes() throws Exception {
		int[] seed = { 1, 2, 3, 4 };
		// Both ends take the same seed so their cipher streams stay in step; decodeByte undoes the
		// shift on the received opcode byte.
		client.initCipher(seed, -15958);
		server.initCipher(seed, -15958);
		byte[] shortBody = { 10, 20, 30, 40 };
		byte[] longBody = new byte[300];
		for (int index = 0; index < longBody.length; index++)
			longBody[index] = (byte) index;
		send(client, 77, shortBody);
		send(client, 200, longBody);
		Buffer packet = new Buffer(new byte[5000]);
		// 5 is the opcode plus four body bytes; the length prefix is not kept, so the opcode is at
		// index 0.
		assertEquals(5, receive(server, packet));
		assertEquals(77, server.decodeByte(255, packet.buffer[0] & 0xff));
		assertArrayEquals(shortBody, java.util.Arrays.copyOfRange(packet.buffer, 1, 5));
		// 301 is past 160, so this packet travels with the two-byte prefix.
		assertEquals(301, receive(server, packet));
		assertEquals(200, server.decodeByte(255, packet.buffer[0] & 0xff));
		assertArrayEquals(longBody, java.util.Arrays.copyOfRange(packet.buffer, 1, 301));
	}

	@Test
	void aLengthPrefixIsOneByteBelow160AndTwoFrom160() {
		PacketStream stream = new PacketStream();
		stream.flushIfFull(5, -30685);
		stream.buffer.writeBytes(3, 0, new byte[] { 7, 8, 9 }, 2);
		stream.writeHeader((byte) 123);
		// length 4 (opcode and body), the last body byte, the opcode, then the rest
		assertArrayEquals(new byte[] { 4, 9, 5, 7, 8 }, java.util.Arrays.copyOf(stream.buffer.buffer, 5));
		stream.flushIfFull(6, -30685);
		stream.buffer.writeBytes(299, 0, new byte[299], 2);
		stream.writeHeader((byte) 123);
		// Length 300 is from 160 up: the first byte is 160 + 300 / 256 = 161, the second 300 % 256
		// = 44.
		assertEquals((byte) 161, stream.buffer.buffer[5]);
		assertEquals(44, stream.buffer.buffer[6]);
		assertTrue(stream.hasPendingData((byte) 100));
	}

	@Test
	void aTimeOutIsThrownOnceByTheNextFlush() throws Exception {
		server.ticksLimit = 2;
		Buffer packet = new Buffer(new byte[100]);
		// With ticksLimit 2, three empty receives run past the limit; the next checkAndFlush
		// throws time-out and the one after it does not.
		for (int tick = 0; tick < 3; tick++)
			assertEquals(0, server.receive(-18306, packet));
		IOException error = assertThrows(IOException.class, () -> server.checkAndFlush(1, 0));
		assertEquals("time-out", error.getMessage());
		server.checkAndFlush(1, 0);
	}

	@Test
	void aWriteErrorSurfacesAtTheNextFlush() throws Exception {
		// With the far end closed, a write fails only once the socket notices, so the client keeps
		// sending until a send throws.
		listener.close();
		server.clearError((byte) -120);
		IOException error = null;
		for (int tries = 0; tries < 200 && error == null; tries++) {
			try {
				send(client, 1, new byte[1000]);
				Thread.sleep(10);
			} catch (IOException e) {
				error = e;
			}
		}
		assertNotNull(error);
		assertTrue(error.getMessage().startsWith("Twriter:"), error.getMessage());
	}

	@Test
	void bufferValuesReadBackAsWritten() {
		Buffer buffer = new Buffer(new byte[100]);
		buffer.writeSmart(-128, 100);
		buffer.writeSmart(-128, 300);
		buffer.writeShort(-2, -100);
		buffer.writeInt((byte) -100, 0x12345678);
		buffer.writeString("caf\u00e9 \u20ac", 60);
		buffer.writePrefixedString(100, "hi");
		buffer.pos = 0;
		assertEquals(100, buffer.readSmart(-32768));
		assertEquals(300, buffer.readSmart(-32768));
		assertEquals(-2, buffer.readShort(-100));
		// Stepping back two bytes reads the same short unsigned: -2 is 65534.
		buffer.pos -= 2;
		assertEquals(65534, buffer.readUShort((byte) -48));
		assertEquals(0x12345678, buffer.readInt(-1));
		assertEquals("caf\u00e9 \u20ac", RandomNumberSource.decodeBytes(true, 6, buffer.buffer, buffer.pos));
		// The six characters take one byte each; pos skips them and one more byte written after
		// them.
		buffer.pos += 7;
		assertEquals("hi", buffer.readString(false));
		assertThrows(RuntimeException.class, () -> buffer.writeSmart(-128, 40000));
		assertThrows(RuntimeException.class, () -> buffer.writeString("a\0b", 60));
	}

	@Test
	void theRsaBlockDecryptsWithThePrivateExponent() {
		BigInteger p = BigInteger.probablePrime(256, new java.util.Random(1));
		BigInteger q = BigInteger.probablePrime(256, new java.util.Random(2));
		BigInteger modulus = p.multiply(q);
		BigInteger exponent = BigInteger.valueOf(65537);
		// The secret exponent is the inverse of 65537 modulo (p - 1)(q - 1), so modPow with it
		// undoes the RSA encryption.
		BigInteger secret = exponent.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
		Buffer buffer = new Buffer(new byte[200]);
		buffer.writeInt((byte) -100, 0x0a0b0c0d);
		buffer.writeInt((byte) -100, 42);
		buffer.encryptRsa(modulus, exponent, 12699);
		int length = buffer.buffer[0] & 0xff;
		assertEquals(length + 1, buffer.pos);
		byte[] block = java.util.Arrays.copyOfRange(buffer.buffer, 1, 1 + length);
		Buffer plain = new Buffer(new BigInteger(block).modPow(secret, modulus).toByteArray());
		// The first plain byte 0x0a is non-zero, so toByteArray drops no leading zero and the ints
		// read from index 0.
		assertEquals(0x0a0b0c0d, plain.readInt(-1));
		assertEquals(42, plain.readInt(-1));
	}

	@Test
	void checkHashComparesTheTrailingCrc() {
		Buffer buffer = new Buffer(new byte[12]);
		buffer.writeInt((byte) -100, 1);
		buffer.writeInt((byte) -100, 2);
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(buffer.buffer, 0, 8);
		// The last four bytes hold the CRC32 of the first eight, which checkHash compares.
		buffer.writeInt((byte) -100, (int) crc.getValue());
		assertTrue(buffer.checkHash(0));
		buffer.buffer[3] ^= 1;
		buffer.pos = 12;
		assertFalse(buffer.checkHash(0));
	}
}
