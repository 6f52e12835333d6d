/*
 * Frames outgoing packets in one shared Buffer and splits incoming bytes into packets, keeping
 * write and read state across calls. flushIfFull starts a packet: it may flush, then reserves two
 * prefix bytes ahead of the opcode. After the payload, writeHeader fills the length prefix, adds
 * the outgoing cipher to the opcode when one is set, records per-opcode statistics and moves
 * writePosition past the packet. checkAndFlush hands the bytes before writePosition to writeBytes
 * and resets. On the read side, receive calls readPacket, which keeps a partly read length in
 * pendingLength and counts calls in packetTicks; timedOut and errorMessage carry failures to the
 * next checkAndFlush.
 */
import java.io.IOException;

class PacketStream {
	// Call counters
	static int readBodyCalls;
	static int flushMode;
	static int decodeByteCalls;
	static int readByteCalls;
	static int probeCalls;
	static int flushCalls;
	static int toLowerCaseCalls;
	static int writeBytesCalls;
	static int readUByteCalls;
	static int hasPendingCalls;
	static int stringPosition;
	static int writeHeaderCalls;
	static int readLongCalls;
	static int readUShortCalls;
	static int receiveCalls;
	static int readPacketCalls;
	static int readBytesCalls;
	static int flushIfFullCalls;
	static int initCipherCalls;
	static int checkAndFlushCalls;
	static int clearErrorCalls;

	boolean timedOut;
	String errorMessage = "";
	Buffer buffer;
	private RandomNumberSource inCipher;
	private RandomNumberSource outCipher;
	private int bufferSize = 5000;
	private int writePosition = 0;
	private int flushCounter = 0;

	static FileBuffer indexFile = null;
	int ticksLimit;
	private int pendingLength;
	private int packetTicks;

	static {
		flushMode = 0;
	}

	private final int readUByte(byte mode) throws IOException {
		try {
			if (mode > 70) {
				readUByteCalls++;
				return readByte(5000);
			}
			return -37;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e, "lb.J(" + mode + ')');
		}
	}

	int readByte(int yOut) throws IOException {
		try {
			if (yOut != 5000) {
				return -86;
			}
			readByteCalls++;
			return 0;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.C(" + yOut + ')');
		}
	}

	/**
	 * Returns the length of a complete packet copied into data, or 0 when none is ready or an
	 * error occurred. With a limit of 100, the 101st call since the last complete packet marks a
	 * time-out and doubles the limit to 200. packetTicks is not reset, so the next time-out needs
	 * more than 200.
	 */
	private final int readPacket(int z, byte[] data) {
		try {
			readPacketCalls++;
			try {
				packetTicks++;
				if (ticksLimit > 0 && packetTicks > ticksLimit) {
					ticksLimit += ticksLimit;
					timedOut = true;
					errorMessage = "time-out";
					return 0;
				}

				// pendingLength survives between calls, so a prefix read now can wait for its body
				// on a later call. A first byte below 160 is the length itself; otherwise, for
				// example, bytes 161 and 44 give 1 * 256 + 44 = 300.
				if (pendingLength == 0 && probe(-124) >= 2) {
					pendingLength = readByte(5000);
					if (pendingLength >= 160) {
						// Two-byte length prefix
						pendingLength = (pendingLength - 160) * 256 + readByte(5000);
					}
				}

				if (z != -26721) {
					return 4;
				}

				if (pendingLength > 0 && probe(-119) >= pendingLength) {
					// For short packets, the byte right after the prefix goes to the last slot of
					// data. This undoes writeHeader, which moved the packet's last byte forward
					// into the second prefix slot. With z at -26721, as receive passes, both z ^
					// 0xffff979f and z + 26721 are 0, so bodies are read from offset 0.
					if (pendingLength < 160) {
						data[pendingLength - 1] = (byte) readByte(5000);
						if (pendingLength > 1) {
							readBody(z ^ 0xffff979f, pendingLength - 1, data);
							if (client.flowFlag != 0) {
								readBody(z + 26721, pendingLength, data);
							}
						}
					} else {
						readBody(z + 26721, pendingLength, data);
					}
					int length = pendingLength;
					packetTicks = 0;
					pendingLength = 0;
					return length;
				}
			} catch (IOException e) {
				timedOut = true;
				errorMessage = e.getMessage();
			}
			return 0;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.Q(" + z + ',' + (data != null ? "{...}" : "null") + ')');
		}
	}

	void clearError(byte yOut) {
		try {
			clearErrorCalls++;
			if (yOut <= -118) {
				return;
			}
			timedOut = false;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.G(" + yOut + ')');
		}
	}

	final void flush(byte yOut) throws IOException {
		try {
			writeHeader((byte) 123);
			if (yOut != -111) {
				bufferSize = -64;
			}
			flushCalls++;
			checkAndFlush(1, 0);
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.K(" + yOut + ')');
		}
	}

	final void writeHeader(byte yOut) {
		try {
			if (outCipher != null) {
				buffer.buffer[writePosition - -2] += outCipher.next(true);
			}

			writeHeaderCalls++;
			if (yOut != 123) {
				return;
			}

			// Counts the opcode and payload but not the two reserved prefix bytes; writePosition 0
			// with pos 7 gives 5.
			int messageLen = buffer.pos - writePosition + -2;

			// Messages with length less than 160 get written with 1-byte
			// prefix, otherwise 2-byte prefix
			if (messageLen < 160) {
				// The one-byte form needs only one prefix byte, so the packet's last byte moves
				// into the second reserved slot and pos shrinks by one, keeping the frame
				// contiguous. With messageLen 5, the byte at index 6 goes to index 1 and pos
				// becomes 6.
				buffer.buffer[writePosition] = (byte) messageLen;
				buffer.pos--;
				buffer.buffer[writePosition - -1] = buffer.buffer[buffer.pos];
				if (client.flowFlag != 0) {
					buffer.buffer[writePosition] = (byte) (160 + messageLen / 256);
					buffer.buffer[1 + writePosition] = (byte) Bits.and(255, messageLen);
				}
			} else {
				// A length of 300 is written as 161 and 44.
				buffer.buffer[writePosition] = (byte) (160 + messageLen / 256);
				buffer.buffer[1 + writePosition] = (byte) Bits.and(255, messageLen);
			}

			if (bufferSize <= 10000) {
				// Per-opcode statistics: number of packets and total bytes sent
				int opcode = buffer.buffer[2 + writePosition] & 255;

				PacketStats.packetCounts[opcode]++;
				Base37Util.packetBytes[opcode] = Base37Util.packetBytes[opcode]
						+ (buffer.pos - writePosition);
			}

			// The next packet starts here. checkAndFlush passes writeBytes only the first
			// writePosition bytes.
			writePosition = buffer.pos;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.N(" + yOut + ')');
		}
	}

	int probe(int z) throws IOException {
		try {
			probeCalls++;
			if (z < -92) {
				return 0;
			}
			return 53;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.B(" + z + ')');
		}
	}

	/**
	 * Combines four big-endian unsigned shorts, so shorts 1, 0, 0, 2 give 2^48 + 2. Every mode
	 * passed here is at least 77, so readUShort reads each one.
	 */
	final long readLong(int tag) throws IOException {
		try {
			if (tag != -7861) {
				outCipher = null;
			}
			readLongCalls++;
			long hi = readUShort((byte) 123);
			long midHigh = readUShort((byte) 117);
			long midLow = readUShort((byte) 107);
			long lo = readUShort((byte) 92);
			return lo + (midHigh << 32) + ((hi << 48) + (midLow << 16));
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.O(" + tag + ')');
		}
	}

	void writeBytes(int length, byte[] data, byte mode, int offset) throws IOException {
		try {
			if (mode != -78) {
				this.pendingLength = 105;
			}
			writeBytesCalls++;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.F(" + length + ',' + (data != null ? "{...}" : "null") + ',' + mode + ',' + offset + ')');
		}
	}

	// Initiates both in and out ciphers
	final void initCipher(int[] values, int z) {
		try {
			initCipherCalls++;
			if (z == -15958) {
				inCipher = new RandomNumberSource(values);
				outCipher = new RandomNumberSource(values);
			}
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.M(" + (values != null ? "{...}" : "null") + ',' + z + ')');
		}
	}

	final int receive(int z, Buffer packetBuffer) {
		try {
			receiveCalls++;
			if (z != -18306) {
				buffer = null;
			}
			packetBuffer.pos = 0;
			return readPacket(-26721, packetBuffer.buffer);
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.V(" + z + ',' + (packetBuffer != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Subtracts the next incoming cipher value and keeps the low 8 bits, the reverse of
	 * writeHeader adding its cipher value. For example val 10 with cipher 20 gives -10 & 255 =
	 * 246. initCipher must have run first.
	 */
	final int decodeByte(int tag, int val) {
		try {
			if (tag != 255) {
				return -62;
			}
			decodeByteCalls++;

			return val + -inCipher.next(true) & 255;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.I(" + tag + ',' + val + ')');
		}
	}

	final void flushIfFull(int opcode, int z) {
		try {
			flushIfFullCalls++;
			// With bufferSize at 5000 a flush starts once writePosition passes 4000.
			if (writePosition > bufferSize * 4 / 5) {
				// Buffer is > 80% full, so flush now
				try {
					// With z at -30685 this passes mode 1, and ioTimeout 0 makes checkAndFlush
					// send at once. An IOException from a stored time-out sets timedOut again, so
					// the next call still sees it.
					checkAndFlush(z + 30686, 0);
				} catch (IOException e) {
					timedOut = true;
					errorMessage = e.getMessage();
				}
			}

			// Two bytes are left for the length prefix that writeHeader fills, so opcode lands at
			// writePosition + 2.
			buffer.pos = writePosition - -2;
			buffer.writeByte(opcode, (byte) 114);

			if (z != -30685) {
				errorMessage = null;
			}
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.U(" + opcode + ',' + z + ')');
		}
	}

	private final void readBody(int offset, int length, byte[] data) throws IOException {
		try {
			readBodyCalls++;
			readBytes(length, offset, data, (byte) 87);
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.P(" + offset + ',' + length + ',' + (data != null ? "{...}" : "null") + ')');
		}
	}

	static final byte[] toLowerCaseByte(int z, int length, int offset, byte[] src) {
		try {
			toLowerCaseCalls++;
			byte[] lower = new byte[length];
			// Throws an ArithmeticException, rethrown wrapped, when z is 45 to 121, because (83 -
			// z) / 39 is then 0.
			int guard = 34 % ((83 - z) / 39);

			for (int i = 0; length > i; ++i) {
				// Copies length bytes from offset onward, each read as 0..255 and mapped through
				// the translation table.
				lower[i] = ByteTables.translationTable[Bits.and(src[offset + i], 255)];
			}

			return lower;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.S(" + z + ',' + length + ',' + offset + ',' + (src != null ? "{...}" : "null") + ')');
		}
	}

	void readBytes(int length, int offset, byte[] data, byte check) throws IOException {
		try {
			readBytesCalls++;
			// The check of 87 passed by readBody gives -124 / 45 = -2, a non-zero divisor.
			int guard = -116 / ((-37 - check) / 45);
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.E(" + length + ',' + offset + ',' + (data != null ? "{...}" : "null") + ',' + check + ')');
		}
	}

	private final int readUShort(byte m) throws IOException {
		try {
			readUShortCalls++;
			if (m >= 77) {
				// Reads an unsigned short (two bytes) from the queue
				int msb = readUByte((byte) 109);
				return readUByte((byte) 104) + 256 * msb;
			}
			return -77;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.R(" + m + ')');
		}
	}

	final void checkAndFlush(int mode, int ioTimeout) throws IOException {
		try {
			checkAndFlushCalls++;
			// A stored time-out drops every queued packet, clears the flag and throws the saved
			// message, so unsent data is lost.
			if (timedOut) {
				writePosition = 0;
				timedOut = false;
				buffer.pos = 3;
				throw new IOException(errorMessage);
			}

			if (mode != 1) {
				flushMode = -4;
			}

			// Only flush once enough calls have accumulated
			flushCounter++;

			// ioTimeout is a minimum number of calls. With 3, the first two calls return without
			// sending and the third sends. flushCounter resets only when something was sent.
			if (flushCounter < ioTimeout) {
				return;
			}

			if (writePosition > 0) {
				flushCounter = 0;

				writeBytes(writePosition, buffer.buffer, (byte) -78, 0);
			}

			writePosition = 0;
			buffer.pos = 3;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.T(" + mode + ',' + ioTimeout + ')');
		}
	}

	final boolean hasPendingData(byte yOut) {
		try {
			hasPendingCalls++;
			// Any yOut of 54 or less reports true without checking. Otherwise true means bytes sit
			// before writePosition that no flush has sent yet.
			if (yOut <= 54) {
				return true;
			}

			if (writePosition > 0) {
				return true;
			}
			return false;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e,
					"lb.L(" + yOut + ')');
		}
	}

	public PacketStream() {
		ticksLimit = 0;
		pendingLength = 0;
		packetTicks = 0;
		timedOut = false;

		try {
			buffer = new Buffer(bufferSize);
			buffer.pos = 3;
		} catch (RuntimeException e) {
			throw FileBuffer.wrapException(e, "lb.<init>(" + ')');
		}
	}
}
