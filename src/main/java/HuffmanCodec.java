/**
 * Codewords are kept left-aligned in 32-bit ints, most significant bit first. codeTree is the
 * decoding tree built from the same bit lengths.
 */
final class HuffmanCodec {

	private int[] codeTree;
	private byte[] codeLengths;
	private int[] codewords;
	static int[] savedTables;
	static int writeCount;
	static byte[][] cacheBlocks = new byte[50][];
	static int decodeCount;
	static String[] quantityPrompts = { "Type the number of items to buy and press enter" };

	/**
	 * Packs the codewords for data[dataOffset] up to, but not including, data[dataOffset +
	 * length] into output from byte outOffset on. Returns the number of bytes touched. Output
	 * must have room for every byte a codeword reaches.
	 */
	final int writeCodewords(boolean optimize, byte[] data, byte[] output,
			int outOffset, int length, int dataOffset) {
		try {
			encodeCount++;
			if (!optimize)
				savedTables = null;
			int carry = 0;
			// length becomes the exclusive end index into data.
			length += dataOffset;
			int bitPos = outOffset << 3;
			// When client.flowFlag is nonzero, the first pass runs without the bound test.
			boolean skipCheck = client.flowFlag != 0;
			for (/**/; skipCheck || ~dataOffset > ~length; dataOffset++) {
				skipCheck = false;
				int symbol = data[dataOffset] & 0xFF;
				int code = codewords[symbol];
				byte codeLen = codeLengths[symbol];
				// ~codeLen == -1 is codeLen == 0. A symbol given length 0 in the constructor has
				// no codeword.
				if (~codeLen == -1)
					throw new RuntimeException("No codeword for data value "
							+ symbol);
				int bytePos = bitPos >> 3;
				int bitInByte = bitPos & 7;
				// The partial byte is kept only when bitPos is mid-byte. At a byte boundary,
				// -bitInByte >> 31 is 0 and the stale carry is dropped.
				carry &= -bitInByte >> 31;
				// This is the index of the last byte this codeword reaches. Example: bitInByte 5
				// and codeLen 6 span (5+6-1)>>3 = 1 extra byte.
				int endByte = bytePos + ((bitInByte + codeLen - 1) >> 3);
				// Shifting a left-aligned code by bitInByte + 24 places its top bits just after
				// the bitInByte bits already used in this byte.
				bitInByte += 24;
				output[bytePos] = (byte) (carry = ResourceUtil.bitwiseOr(carry,
						code >>> bitInByte));
				if (endByte > bytePos) {
					bitInByte -= 8;
					bytePos++;
					output[bytePos] = (byte) (carry = code >>> bitInByte);
					if (~endByte < ~bytePos) {
						bitInByte -= 8;
						bytePos++;
						output[bytePos] = (byte) (carry = code >>> bitInByte);
						if (endByte > bytePos) {
							bitInByte -= 8;
							bytePos++;
							output[bytePos] = (byte) (carry = code >>> bitInByte);
							if (bytePos < endByte) {
								bytePos++;
								bitInByte -= 8;
								// Only a code that starts mid-byte can reach a fifth byte.
								// bitInByte is negative here, so the remaining low bits are
								// shifted left instead.
								output[bytePos] = (byte) (carry = code << -bitInByte);
							}
						}
					}
				}
				bitPos += codeLen;
			}
			// The final bit position is rounded up to whole bytes. Example: 13 bits from outOffset
			// 0 return 2.
			return (bitPos + 7 >> 3) - outOffset;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "ja.C(" + optimize
					+ ',' + (data != null ? "{...}" : "null") + ','
					+ (output != null ? "{...}" : "null") + ',' + outOffset
					+ ',' + length + ',' + dataOffset + ')');
		}
	}

	/**
	 * Converts a packed int32 IP address to dotted-decimal string. Extracts
	 * four octets (bits 0-7, 8-15, 16-23, 24-31) via shifts and masks.
	 * 
	 * @param dummy
	 *            any value other than 15 clears scratchBuffer
	 * @param packedIp
	 *            big-endian 32-bit IP address
	 * @return e.g. "192.168.1.100"
	 */
	static final String formatIpAddress(byte dummy, int packedIp) {
		try {
			ipCount++;
			if (dummy != 15)
				scratchBuffer = null;
			// The mask after >> 24 drops sign extension, so a first octet of 128 or more is not
			// printed as negative. Example: 0xC0A80164 gives 192.168.1.100.
			return new StringBuffer(String.valueOf(packedIp >> 24 & 0xFF))
					.append(".").append(packedIp >> 16 & 0xFF).append(".")
					.append(packedIp >> 8 & 0xFF).append(".")
					.append(packedIp & 0xFF).toString();
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception,
					"ja.D(" + dummy + ',' + packedIp + ')');
		}
	}

	/**
	 * Encodes part of a Unicode string to Windows-1252 (CP1252) bytes.
	 * Characters 1-127 and 160-255 map directly. Characters that have a
	 * CP1252 code in the 128-159 range (€, ‚, ƒ, etc.) get that code. Any
	 * other character becomes '?' (0x3F).
	 * 
	 * @param dst
	 *            output byte array
	 * @param start
	 *            first index to encode, relative to srcOffset and dstOffset
	 * @param dstOffset
	 *            starting offset in dst
	 * @param srcLength
	 *            end position in the string
	 * @param srcOffset
	 *            starting offset in the string
	 * @param str
	 *            input Unicode string
	 * @return srcLength minus srcOffset
	 */
	static final int writeCp1252(byte[] dst, int start, int dstOffset,
			int srcLength, int srcOffset, String str) {
		try {
			writeCount++;
			// The return value is this full span even when start skips some characters.
			int length = srcLength - srcOffset;
			int count = start;
			boolean skipCheck = client.flowFlag != 0;
			while (skipCheck || count < length) {
				skipCheck = false;
				char ch = str.charAt((count + srcOffset));
				// ~ch < -1 && ~ch > -129 is 1 <= ch <= 127, and ~ch <= -161 is ch >= 160. NUL and
				// 128-159 fall through and become '?'.
				if ((~ch < -1 && ~ch > -129) || (~ch <= -161 && ch <= 255))
					dst[dstOffset + count] = (byte) ch;
				else {
					// Each ~ch == -(n + 1) test is the same as ch == n. The byte values are CP1252
					// codes 0x80-0x9F written as signed bytes; for example, -128 is 0x80.
					if (ch == 8364) // 8364 = €
						dst[dstOffset + count] = (byte) -128;
					else if (~ch == -8219) // 8218 = ‚
						dst[dstOffset + count] = (byte) -126;
					else if (~ch == -403) // 402 = ƒ
						dst[dstOffset + count] = (byte) -125;
					else if (ch == 8222) // 8222 = „
						dst[dstOffset + count] = (byte) -124;
					else if (~ch == -8231) // 8230 = …
						dst[dstOffset + count] = (byte) -123;
					else if (ch == 8224) // 8224 = †
						dst[dstOffset + count] = (byte) -122;
					else if (ch == 8225) // 8225 = ‡
						dst[dstOffset + count] = (byte) -121;
					else if (~ch == -711) // 710 = ˆ
						dst[dstOffset + count] = (byte) -120;
					else if (ch == 8240) // 8240 = ‰
						dst[dstOffset + count] = (byte) -119;
					else if (~ch == -353) // 352 = Š
						dst[dstOffset + count] = (byte) -118;
					else if (ch == 8249) // 8249 = ‹
						dst[dstOffset + count] = (byte) -117;
					else if (ch == 338) // 338 = Œ
						dst[dstOffset + count] = (byte) -116;
					else if (ch == 381) // 381 = Ž
						dst[dstOffset + count] = (byte) -114;
					else if (~ch == -8217) // 8216 = '
						dst[count + dstOffset] = (byte) -111;
					else if (ch == 8217) // 8217 = '
						dst[count + dstOffset] = (byte) -110;
					else if (~ch == -8221) // 8220 = "
						dst[dstOffset + count] = (byte) -109;
					else if (~ch == -8222) // 8221 = "
						dst[count + dstOffset] = (byte) -108;
					else if (~ch == -8227) // 8226 = •
						dst[count + dstOffset] = (byte) -107;
					else if (~ch == -8212) // 8211 = –
						dst[count + dstOffset] = (byte) -106;
					else if (~ch == -8213) // 8212 = —
						dst[dstOffset + count] = (byte) -105;
					else if (~ch == -733) // 732 = ˜
						dst[count + dstOffset] = (byte) -104;
					else if (ch == 8482) // 8482 = ™
						dst[dstOffset + count] = (byte) -103;
					else if (ch == 353) // 353 = š
						dst[count + dstOffset] = (byte) -102;
					else if (ch == 8250) // 8250 = ›
						dst[dstOffset + count] = (byte) -101;
					else if (ch == 339) // 339 = œ
						dst[count + dstOffset] = (byte) -100;
					else if (ch == 382) // 382 = ž
						dst[count + dstOffset] = (byte) -98;
					else if (ch == 376) // 376 = Ÿ
						dst[dstOffset + count] = (byte) -97;
					else
						dst[dstOffset + count] = (byte) 63;
					if (client.flowFlag != 0)
						dst[dstOffset + count] = (byte) ch;
				}
				count++;
			}
			return length;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception,
					"ja.E(" + (dst != null ? "{...}" : "null") + ',' + start
							+ ',' + dstOffset + ',' + srcLength + ','
							+ srcOffset + ','
							+ (str != null ? "{...}" : "null") + ')');
		}
	}

	/** Debug counter for method invocations */
	static int markCount;
	static int encodeCount;
	static int ipCount;
	static int[] scratchTable;
	static int[][] d;
	static byte[] scratchBuffer = new byte[100000];

	/**
	 * Decodes Huffman-coded bytes by walking the code tree bit by bit, most
	 * significant bit first. Decoding stops once the requested number of
	 * symbols has been written. The mode parameter must be 7.
	 * 
	 * @param dst
	 *            output byte array
	 * @param srcOffset
	 *            starting offset in src
	 * @param dstOffset
	 *            starting offset in dst
	 * @param mode
	 *            must be 7, otherwise -112 is returned
	 * @param src
	 *            input compressed byte array
	 * @param length
	 *            number of symbols to decode
	 * @return number of src bytes read
	 */
	final int decodeHuffman(byte[] dst, int srcOffset, int dstOffset, byte mode,
			byte[] src, int length) {
		try {
			decodeCount++;
			// ~length == -1 is length == 0, and that case returns before mode is checked.
			if (~length == -1)
				return 0;
			if (mode != 7)
				return -112;
			// Decoding starts at the root, index 0. A 0 bit moves to the next slot, and a 1 bit
			// jumps to the index stored in the current slot. A negative slot is a leaf holding the
			// complement of its symbol.
			int decodePos = 0;
			// length now marks the end position in dst
			length += dstOffset;
			int srcPos = srcOffset;
			do {
				byte srcByte = src[srcPos];
				// ~srcByte > -1 means srcByte is negative, so its top bit is set.
				if (~srcByte > -1) {
					decodePos = codeTree[decodePos];
					if (client.flowFlag != 0)
						decodePos++;
				} else
					decodePos++;
				int symbol = codeTree[decodePos];
				if (~symbol > -1) {
					dst[dstOffset++] = (byte) ~symbol;
					if (length <= dstOffset)
						break;
					decodePos = 0;
				}
				if ((srcByte & 64) != 0) {
					decodePos = codeTree[decodePos];
					if (client.flowFlag != 0)
						decodePos++;
				} else
					decodePos++;
				symbol = codeTree[decodePos];
				if (~symbol > -1) {
					dst[dstOffset++] = (byte) ~symbol;
					if (dstOffset >= length)
						break;
					decodePos = 0;
				}
				if (~(srcByte & 32) != -1) {
					decodePos = codeTree[decodePos];
					if (client.flowFlag != 0)
						decodePos++;
				} else
					decodePos++;
				symbol = codeTree[decodePos];
				if (~symbol > -1) {
					dst[dstOffset++] = (byte) ~symbol;
					if (length <= dstOffset)
						break;
					decodePos = 0;
				}
				// Here, and for bits 2 and 1, the branches are written the other way round. A
				// clear bit still moves to the next slot.
				if (~(srcByte & 16) == -1) {
					decodePos++;
					if (client.flowFlag != 0)
						decodePos = codeTree[decodePos];
				} else
					decodePos = codeTree[decodePos];
				symbol = codeTree[decodePos];
				if (~symbol > -1) {
					dst[dstOffset++] = (byte) ~symbol;
					if (~length >= ~dstOffset)
						break;
					decodePos = 0;
				}
				if ((srcByte & 8) != 0) {
					decodePos = codeTree[decodePos];
					if (client.flowFlag != 0)
						decodePos++;
				} else
					decodePos++;
				symbol = codeTree[decodePos];
				if (~symbol > -1) {
					dst[dstOffset++] = (byte) ~symbol;
					if (dstOffset >= length)
						break;
					decodePos = 0;
				}
				if ((srcByte & 4) != 0) {
					decodePos = codeTree[decodePos];
					if (client.flowFlag != 0)
						decodePos++;
				} else
					decodePos++;
				symbol = codeTree[decodePos];
				if (~symbol > -1) {
					dst[dstOffset++] = (byte) ~symbol;
					if (~dstOffset <= ~length)
						break;
					decodePos = 0;
				}
				if (~(srcByte & 2) == -1) {
					decodePos++;
					if (client.flowFlag != 0)
						decodePos = codeTree[decodePos];
				} else
					decodePos = codeTree[decodePos];
				symbol = codeTree[decodePos];
				if (~symbol > -1) {
					dst[dstOffset++] = (byte) ~symbol;
					if (length <= dstOffset)
						break;
					decodePos = 0;
				}
				if (~(srcByte & 1) == -1) {
					decodePos++;
					if (client.flowFlag != 0)
						decodePos = codeTree[decodePos];
				} else
					decodePos = codeTree[decodePos];
				symbol = codeTree[decodePos];
				if (~symbol > -1) {
					dst[dstOffset++] = (byte) ~symbol;
					if (~dstOffset <= ~length)
						break;
					decodePos = 0;
				}
				// decodePos is not reset here, so a codeword may continue into the next byte.
				srcPos++;
			} while (client.flowFlag == 0);
			// Each break skips the srcPos increment, so the byte holding the last symbol is
			// counted as read. While client.flowFlag is 0, the loop ends only by break, so input
			// that runs out first throws.
			return 1 + srcPos - srcOffset;
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception,
					"ja.A(" + (dst != null ? "{...}" : "null") + ','
							+ srcOffset + ',' + dstOffset + ',' + mode + ','
							+ (src != null ? "{...}" : "null") + ',' + length
							+ ')');
		}
	}

	/**
	 * Sets the active flag on a node and, recursively, on all of its
	 * children. Resets the position of the node's owner, if any.
	 */
	static final void markTree(boolean active, AudioNode node) {
		try {
			node.active = active;
			markCount++;
			if (node.owner != null)
				node.owner.position = 0;
			// Children are visited from getFirstChild() onward, each marked before its own children,
			// until node.getNextChild() returns null.
			AudioNode child = node.getFirstChild();
			boolean skipCheck = client.flowFlag != 0;
			while (skipCheck || child != null) {
				skipCheck = false;
				markTree(active, child);
				child = node.getNextChild();
			}
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception,
					"ja.B(" + active + ','
							+ (node != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Builds codewords and the decode tree from per-symbol bit lengths, which must be 1 to 32,
	 * with 0 meaning no codeword. bitTable[n] holds the next unused left-aligned codeword of
	 * length n. Example: lengths {1, 2, 2} give codes 0, 10 and 11, stored as 0x00000000,
	 * 0x80000000 and 0xC0000000.
	 */
	HuffmanCodec(byte[] lengths) {
		try {
			int length = lengths.length;
			codewords = new int[length];
			// The lengths array is kept by reference, so writeCodewords sees later changes to it.
			codeLengths = lengths;
			codeTree = new int[8];
			int[] bitTable = new int[33];
			int pos = 0;
			for (int symbol = 0; ~length < ~symbol; symbol++) {
				byte len = lengths[symbol];
				if (~len != -1) {
					// This is the lowest bit of a len-bit left-aligned code; len 32 gives 1.
					int lenbit = 1 << 32 - len;
					int bucketBits = bitTable[len];
					codewords[symbol] = bucketBits;
					int clearBits;
					// If that bit is clear, the next code of this length is this code plus one.
					// Shorter lengths whose next code was this same value are advanced as well.
					if (~(bucketBits & lenbit) == -1) {
						clearBits = bucketBits | lenbit;
						for (int k = len - 1; k >= 1; k--) {
							int bits = bitTable[k];
							if (bucketBits == bits) {
								int klenbit = 1 << 32 - k;
								if (~(bits & klenbit) != -1) {
									bitTable[k] = bitTable[k - 1];
									break;
								}
								bitTable[k] = ResourceUtil.bitwiseOr(bits,
										klenbit);
							} else
								break;
						}
					} else
						clearBits = bitTable[len - 1];
					bitTable[len] = clearBits;
					// Longer lengths that were waiting on the same code move on with it. k runs to
					// 32, the last index of bitTable.
					for (int k = len + 1; ~k >= -33; k++) {
						if (~bitTable[k] == ~bucketBits)
							bitTable[k] = clearBits;
					}
					int curBucket = 0;
					for (int k = 0; k < len; k++) {
						int next = Integer.MIN_VALUE >>> k;
						if ((bucketBits & next) != 0) {
							// The first codeword assigned is all zeros, so pos is past the root
							// before any 1-branch is stored. A 0 here therefore means there is no
							// 1-child yet.
							if (codeTree[curBucket] == 0)
								codeTree[curBucket] = pos;
							curBucket = codeTree[curBucket];
						} else
							curBucket++;
						next >>>= 1;
						// The tree doubles in size once the walk reaches its end.
						if (~curBucket <= ~codeTree.length) {
							int doubletable[] = new int[2 * codeTree.length];
							for (int index = 0; codeTree.length > index; index++)
								doubletable[index] = codeTree[index];
							codeTree = doubletable;
						}
					}
					// pos stays one past the highest slot used, which is where the next 1-child
					// goes.
					if (~curBucket <= ~pos)
						pos = curBucket + 1;
					// Leaves hold ~symbol, which is negative for every index, so decodeHuffman can
					// tell them apart from child indices.
					codeTree[curBucket] = ~symbol;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw FileBuffer.wrapException(runtimeexception, "ja.<init>("
					+ (lengths != null ? "{...}" : "null") + ')');
		}
	}
}
