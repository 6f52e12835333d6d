/*
 * Reads and writes big-endian integers, variable-length "smart" numbers and NUL-terminated strings
 * over a byte array, with pos as the single cursor that every get and put advances. Writers and
 * readers pair up: writeSmart with readSmart, writeShort with readShort, writeInt with readInt,
 * and writePrefixedString with readString. encryptRsa rewrites everything written so far, in
 * place, as a length byte followed by the modPow result. checkHash compares a trailing four-byte
 * value with TextureUtil.computeCrc. Runtime failures are rethrown through
 * FileBuffer.wrapException with a tag naming the method and its arguments.
 */
import java.awt.image.ImageConsumer;
import java.math.BigInteger;

class Buffer extends SeedSourceBase {
	final int readShort(int dummy) {
		try {
			if (dummy >= -58) {
				readString(true);
			}
			pos += 2;
			readShortCalls++;
			// Big-endian: an int shift count keeps only its low five bits, so the first byte moves
			// up by 8; the second byte is added unsigned.
			int value = ((buffer[pos - 2] & 0xff) << -1502216248) - -(0xff & buffer[pos - 1]);
			// Folds the unsigned 0..65535 result into a signed short: bytes 0xFF 0xFE give 65534,
			// and 65534 - 65536 = -2.
			if (value > 32767) {
				value -= 65536;
			}
			return value;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.R(" + dummy + ')');
		}
	}
	final byte readByte(byte dummy) {
		try {
			if (dummy >= -29) {
				encryptRsa(null, null, -16);
			}
			readByteCalls++;
			// Returns the raw signed byte and advances pos by one.
			return buffer[pos++];
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.H(" + dummy + ')');
		}
	}
	final int readUShort(byte dummy) {
		try {
			readUShortCalls++;
			if (dummy != -48) {
				readLong(true);
			}
			pos += 2;
			// Unsigned big-endian 16-bit value (effective shift 8), in the range 0..65535.
			return ((buffer[pos - 2] & 0xff) << -1061337912) + (0xff & buffer[pos - 1]);
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.B(" + dummy + ')');
		}
	}
	final void writeSmart(int dummy, int value) {
		try {
			writeSmartCalls++;
			// ~value <= -1 means value >= 0, so 0..127 fit in one byte with its top bit clear; 107
			// passes writeByte's guard.
			if (~value <= -1 && value < 128) {
				writeByte(value, (byte) 107);
			} else {
				if (dummy != -128) {
					buffer = null;
				}
				// The two-byte form stores value + 32768 so that the first byte's top bit marks
				// it: 300 becomes 33068, written as 0x81 0x2C. Values of 32768 and above, or below
				// 0, cannot be encoded and throw.
				if (value < 0 || value >= 32768) {
					throw new IllegalArgumentException();
				}
				writeShort(value + 32768, -73);
			}
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.L(" + dummy + ',' + value + ')');
		}
	}
	final int readUByte(byte dummy) {
		try {
			ubyteCalls++;
			if (dummy != -83) {
				readInt(-76);
			}
			// Masks to 0..255 before advancing pos.
			return buffer[pos++] & 0xff;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.O(" + dummy + ')');
		}
	}
	final void writeByte(int value, byte dummy) {
		try {
			writeByteCalls++;
			// Writes nothing when dummy is below 88; callers in this class pass 100 or 107.
			if (dummy < 88) {
				return;
			}
			buffer[pos++] = (byte) value;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.C(" + value + ',' + dummy + ')');
		}
	}
	final void encryptRsa(BigInteger modulus, BigInteger exponent, int dummy) {
		try {
			encryptCalls++;
			// Bytes 0..pos-1, everything written so far, are the plaintext.
			int len = pos;
			if (dummy != 12699) {
				consumer = null;
			}
			pos = 0;
			byte[] plain = new byte[len];
			// readBytes only copies when its third argument is at least 101, which 110 satisfies.
			readBytes(plain, 0, 110, len);
			// BigInteger(byte[]) reads the bytes as a signed two's-complement number, so a leading
			// byte with its top bit set gives a negative base.
			byte[] encrypted = new BigInteger(plain).modPow(exponent, modulus).toByteArray();
			// The result overwrites the buffer from index 0: one length byte (the low 8 bits of
			// the length), then the ciphertext, leaving pos just after it.
			pos = 0;
			writeByte(encrypted.length, (byte) 100);
			writeBytes(encrypted.length, 0, encrypted, 2);
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.S(" + (modulus != null ? "{...}" : "null") + ','
					+ (exponent != null ? "{...}" : "null") + ',' + dummy + ')');
		}
	}
	final int readSmart(int dummy) {
		try {
			if (dummy != -32768) {
				writePrefixedString(-92, null);
			}
			readSmartCalls++;
			// ~x <= -129 means x >= 128. A set top bit on the peeked byte selects the two-byte
			// form, which reads the value and removes 32768: 0x81 0x2C gives 33068 - 32768 = 300.
			// Otherwise one byte, 0..127, is read.
			if (~(buffer[pos] & 0xff) <= -129) {
				return -32768 + readUShort((byte) -48);
			}
			return readUByte((byte) -83);
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.E(" + dummy + ')');
		}
	}
	final int readBigSmart(int dummy) {
		try {
			if (dummy != 65280) {
				pos = -1;
			}
			readBigSmartCalls++;
			// A non-negative first byte means its top bit is clear, so a 16-bit value 0..32767 is
			// read. Otherwise four bytes are read and the top bit is masked off, giving 0..2^31-1.
			if (buffer[pos] >= 0) {
				return readUShort((byte) -48);
			}
			return readInt(-1) & 0x7fffffff;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.G(" + dummy + ')');
		}
	}
	final boolean checkHash(int seed) {
		try {
			checkCalls++;
			// Steps back over the trailing four bytes and hashes with that position; the readInt
			// below reads the stored value and returns pos to where it was on entry.
			pos -= 4;
			int hash = TextureUtil.computeCrc(buffer, pos, 255, seed);
			// ~a == ~b holds exactly when a == b.
			if (~readInt(-1) == ~hash) {
				return true;
			}
			return false;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.M(" + seed + ')');
		}
	}
	final int readInt(int dummy) {
		try {
			readIntCalls++;
			pos += 4;
			if (dummy != -1) {
				return 78;
			}
			// Big-endian with effective shifts 24, 16 and 8; subtracting negated terms is
			// addition.
			return (((buffer[pos - 4] & 0xff) << -327218120) + ((buffer[pos - 3] << -1811769840) & 0xff0000)
					- (-((buffer[pos - 2] << 495872328) & 0xff00) - (buffer[pos - 1] & 0xff)));
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.T(" + dummy + ')');
		}
	}
	final void writeBytes(int length, int offset, byte[] src, int dummy) {
		int cl = client.cl;
		try {
			if (dummy != 2) {
				readBytes(null, -118, 58, 72);
			}
			putBytesCalls++;
			// Copies src[offset..offset+length-1] to the cursor; running past either array throws
			// ArrayIndexOutOfBoundsException, which is wrapped below.
			for (int idx = offset; idx < offset + length; idx++) {
				buffer[pos++] = src[idx];
			}
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.I(" + length + ',' + offset + ',' + (src != null ? "{...}" : "null") + ',' + dummy + ')');
		}
	}
	final void writeShort(int value, int dummy) {
		try {
			// High byte first (effective shift 8); only the low 16 bits of value are stored.
			buffer[pos++] = (byte) (value >> 1442919720);
			writeShortCalls++;
			if (dummy >= -43) {
				itemNames = null;
			}
			buffer[pos++] = (byte) value;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.J(" + value + ',' + dummy + ')');
		}
	}
	final void writePrefixedString(int dummy, String string) {
		try {
			if (dummy < 94) {
				return;
			}
			writeStringCalls++;
			// ~nulIndex <= -1 means nulIndex >= 0. An embedded NUL would end the string early when
			// read back, so it is rejected.
			int nulIndex = string.indexOf('\000');
			if (~nulIndex <= -1) {
				throw new IllegalArgumentException("NUL character at " + nulIndex + " - cannot pjstr2");
			}
			// readString checks for this leading zero byte before the text; the final zero
			// terminates the string.
			buffer[pos++] = (byte) 0;
			// pos moves forward by the count that writeCp1252 returns.
			pos += HuffmanCodec.writeCp1252(buffer, 0, pos, string.length(), 0, string);
			buffer[pos++] = (byte) 0;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.D(" + dummy + ',' + (string != null ? "{...}" : "null") + ')');
		}
	}
	static final void sortByKey(int dummy, int[] keys, Object[] values) {
		try {
			sortCalls++;
			if (dummy != 1470570684) {
				return;
			}
			// Passes both arrays with bounds 0 and keys.length - 1; an empty keys array gives -1.
			ResourceUtil.sortParallel(dummy ^ 0x57a721bc, -1 + keys.length, keys, 0, values);
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.A(" + dummy + ',' + (keys != null ? "{...}" : "null") + ','
					+ (values != null ? "{...}" : "null") + ')');
		}
	}
	final long readLong(boolean dummy) {
		try {
			readLongCalls++;
			// Each half is masked to unsigned before combining, so a negative low int cannot
			// borrow from the high half.
			long value = readInt(-1) & 0xffffffffL;
			if (dummy) {
				return -5L;
			}
			// A long shift keeps six bits of the count, giving 32: the first int is the high half
			// and the second is the low half.
			return ((value << -828665184) + (readInt(-1) & 0xffffffffL));
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.F(" + dummy + ')');
		}
	}
	final void writeInt(byte dummy, int value) {
		try {
			writeIntCalls++;
			// Effective shifts 24, 16 and 8, so the most significant byte comes first.
			buffer[pos++] = (byte) (value >> 505879512);
			buffer[pos++] = (byte) (value >> -1906614480);
			buffer[pos++] = (byte) (value >> -2041636088);
			// Integer division: for any dummy from -53 to 59 the divisor is 0. The
			// ArithmeticException is wrapped after three bytes have already been written.
			int check = 67 % ((3 - dummy) / 57);
			buffer[pos++] = (byte) value;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.U(" + dummy + ',' + value + ')');
		}
	}
	final void writeString(String string, int dummy) {
		try {
			writeCStringCalls++;
			if (dummy < 51) {
				readLong(false);
			}
			int nulIndex = string.indexOf('\000');
			if (nulIndex >= 0) {
				throw new IllegalArgumentException("NUL character at " + nulIndex + " - cannot pjstr");
			}
			// Unlike writePrefixedString, no leading zero byte is written, only the terminator.
			pos += HuffmanCodec.writeCp1252(buffer, 0, pos, string.length(), 0, string);
			buffer[pos++] = (byte) 0;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.N(" + (string != null ? "{...}" : "null") + ',' + dummy + ')');
		}
	}
	final byte[] toByteArray(byte dummy) {
		int cl = client.cl;
		try {
			copyCalls++;
			// Copies only the written bytes 0..pos-1; the buffer beyond pos is left out.
			byte[] data = new byte[pos];
			if (dummy > -121) {
				return null;
			}
			for (int idx = 0; idx < pos; idx++) {
				data[idx] = buffer[idx];
			}
			return data;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.K(" + dummy + ')');
		}
	}
	final String readString(boolean dummy) {
		try {
			readStringCalls++;
			if (dummy) {
				stringCache = null;
			}
			// ~b != -1 means b != 0. The string must start with the zero byte that
			// writePrefixedString puts first, or this throws.
			if (~buffer[pos++] != -1) {
				throw new IllegalStateException("Bad version number in gjstr2");
			}
			int start = pos;
			while (~buffer[pos++] != -1) {
				/* keep scanning for NUL */
			}
			// pos ends just past the terminator, so len excludes it: start 5 with text at 5..7 and
			// the zero at 8 leaves pos at 9, and len = 9 - 1 - 5 = 3.
			int len = -start + (pos - 1);
			if (len == 0) {
				return "";
			}
			return RandomNumberSource.decodeBytes(true, len, buffer, start);
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.P(" + dummy + ')');
		}
	}
	private final void readBytes(byte[] dest, int destOffset, int dummy, int length) {
		int cl = client.cl;
		try {
			getBytesCalls++;
			if (dummy < 101) {
				return;
			}
			// Copies length bytes from the cursor into dest, starting at destOffset.
			for (int i = destOffset; i < destOffset + length; i++) {
				dest[i] = buffer[pos++];
			}
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.Q(" + (dest != null ? "{...}" : "null") + ',' + destOffset + ',' + dummy + ',' + length + ')');
		}
	}
	Buffer(byte[] data) {
		try {
			pos = 0;
			// The caller's array is used as-is, and reading or writing starts at index 0.
			buffer = data;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.<init>(" + (data != null ? "{...}" : "null") + ')');
		}
	}
	Buffer(int len) {
		try {
			// The backing array comes from ResourceUtil.allocateBuffer, and writing starts at 0.
			buffer = ResourceUtil.allocateBuffer(len, 101);
			pos = 0;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "aa.<init>(" + len + ')');
		}
	}
	/**
	 * Shared cursor: readers take bytes at pos, writers store there, and both advance it.
	 */
	int pos;
	byte[] buffer;
	static int copyCalls;
	static String[] itemNames;
	static int[] intCache;
	static int writeShortCalls;
	static int writeStringCalls;
	static int readSmartCalls;
	static int ubyteCalls;
	static int readIntCalls;
	static int writeIntCalls;
	static int readStringCalls;
	static int writeByteCalls;
	static int encryptCalls;
	static int readBigSmartCalls;
	static int initA = 0;
	static int[] intArr;
	static int sortCalls;
	static int putBytesCalls;
	static int checkCalls;
	static int getBytesCalls;
	static int readShortCalls;
	static int readLongCalls;
	static int readUShortCalls;
	static ImageConsumer consumer;
	static int writeCStringCalls;
	static int writeSmartCalls;
	static int readByteCalls;
	static String[] stringCache = new String[100];
	static int pad = 0;
}
