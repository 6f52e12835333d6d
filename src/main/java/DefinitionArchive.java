/**
 * Builds a static character lookup table at class load and fills many static definition tables
 * across the program from an archive. loadDefinitions fetches the "string.dat" and "integer.dat"
 * entries, resets their position fields, and then reads seven sections in a fixed order. Each
 * section starts with a count from i.readUnsignedShort that sizes its arrays, and a loop per table
 * fills them. The reads are sequential, so reordering any loop changes which values land in which
 * table. writeBuffer writes a buffer to GameApplet.idFile at offset 0, and both methods wrap
 * runtime failures with a summary of their arguments.
 */
final class DefinitionArchive {

	/**
	 * Incremented at the start of every loadDefinitions call, before anything can fail, so it also
	 * counts loads that end in an exception.
	 */
	static int loadCount;
	/**
	 * Incremented only when writeBuffer gets past its write step without a RuntimeException; a
	 * swallowed write failure still counts.
	 */
	static int flushCount;
	/**
	 * Indexed by char code 0 to 255, holding nine times that character's position in the static
	 * initializer's character string.
	 */
	static int[] charIndex;
	int x;
	int y;
	int width;
	int height;
	static int state = 0;
	static int[] intTable;
	static String[] textLabels = new String[100];
	
	
	public DefinitionArchive() {
	}

	static {
		// Every one of the 256 slots is filled, so any char code below 256 can index this table
		// without a bounds check.
		charIndex = new int[256];
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00A3$%^&*()-_=+[{]};:'@#~,<.>/?\\| ";
		for(int index = 0; index < 256; ++index) {
			int value;
			// indexOf(int) searches by char code, so 'C' (position 2) stores 2 * 9 = 18 and 'b'
			// (position 27) stores 243. A code absent from the string falls back to 74 and stores
			// 666.
			if((value = chars.indexOf(index)) == -1) {
				value = 74;
			}
			charIndex[index] = value * 9;
		}

	}
	
	static final void loadDefinitions(byte[] definitionData, boolean overrideCache, int revision) {
		try {
			DefinitionArchive.loadCount++;
			// Each data field is paired with a position field reset to 0, so every load starts
			// both from zero whatever an earlier load left behind.
			ReadBuffer.stringData = ArchiveReader.readEntry(0, 8, "string.dat", definitionData);
			PacketStream.stringPosition = 0;
			SeedSourceBase.integerData = ArchiveReader.readEntry(0, 8, "integer.dat", definitionData);
			ObjectDefinition.integerPosition = 0;
			// Item section: this count sizes all eleven item arrays allocated below. A count of 0
			// leaves them empty and skips every item loop.
			FileBuffer.itemCount = i.readUnsignedShort(true);
			SpanBuffers.spanBufferA = new int[FileBuffer.itemCount];
			wa.itemMembers = new int[FileBuffer.itemCount];
			da.a = new int[FileBuffer.itemCount];
			SpanBuffers.spanBufferB = new int[FileBuffer.itemCount];
			ErrorReporter.itemSprites = new int[FileBuffer.itemCount];
			ErrorReporter.names = new String[FileBuffer.itemCount];
			CryptoTables.itemDescriptions = new String[FileBuffer.itemCount];
			NodeRing.scratchArray = new int[FileBuffer.itemCount];
			Buffer.itemNames = new String[FileBuffer.itemCount];
			SoftwareRenderer.scratchB = new int[FileBuffer.itemCount];
			Tables.spare = new int[FileBuffer.itemCount];
			for(int index = 0; index < FileBuffer.itemCount; ++index) {
				Buffer.itemNames[index] = SocketPump.readCString(53);
			}
			for(int index = 0; index < FileBuffer.itemCount; ++index) {
				CryptoTables.itemDescriptions[index] = SocketPump.readCString(81);
			}
			for(int index = 0; index < FileBuffer.itemCount; ++index) {
				ErrorReporter.names[index] = SocketPump.readCString(75);
			}
			// Unlike the other tables, this one also raises PolygonModel.itemSpriteCount to one past its largest value.
			for(int index = 0; index < FileBuffer.itemCount; ++index) {
				ErrorReporter.itemSprites[index] = i.readUnsignedShort(true);
				// keep PolygonModel.itemSpriteCount one above the highest value read
				if(ErrorReporter.itemSprites[index] + 1 > PolygonModel.itemSpriteCount) {
					// Never reset here, so the count only grows across loads. Values 5, 12 and 3
					// raise a count of 0 to 13, and a second load with smaller values leaves it at
					// 13.
					PolygonModel.itemSpriteCount = ErrorReporter.itemSprites[index] + 1;
				}
			}
			for(int index = 0; index < FileBuffer.itemCount; ++index) {
				NodeRing.scratchArray[index] = wa.readInt(7);
			}
			for(int index = 0; index < FileBuffer.itemCount; ++index) {
				SpanBuffers.spanBufferA[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < FileBuffer.itemCount; ++index) {
				SoftwareRenderer.scratchB[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < FileBuffer.itemCount; ++index) {
				da.a[index] = i.readUnsignedShort(true);
			}
			for(int index = 0; index < FileBuffer.itemCount; ++index) {
				SpanBuffers.spanBufferB[index] = wa.readInt(7);
			}
			for(int index = 0; index < FileBuffer.itemCount; ++index) {
				Tables.spare[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < FileBuffer.itemCount; ++index) {
				wa.itemMembers[index] = db.readUnsignedByte(-26673);
			}
			// Runs only after every item table is filled, so the placeholder values overwrite what
			// was read. spanBufferA, spanBufferB, itemSprites and itemMembers keep their read
			// values.
			for(int index = 0; index < FileBuffer.itemCount; ++index) {
				// members-only objects are replaced by a placeholder entry
				if(!overrideCache && wa.itemMembers[index] == 1) {
					Buffer.itemNames[index] = "Members object";
					CryptoTables.itemDescriptions[index] = "You need to be a member to use this object";
					NodeRing.scratchArray[index] = 0;
					ErrorReporter.names[index] = "";
					SoftwareRenderer.scratchB[index] = 0;
					da.a[index] = 0;
					Tables.spare[index] = 1;
				}
			}

			// NPC section: w.npcCount sizes eighteen one-dimensional tables plus
			// client.npcSprites, whose rows always hold 12 slots.
			w.npcCount = i.readUnsignedShort(true);
			ErrorReporter.tables = new int[w.npcCount];
			da.f = new int[w.npcCount];
			SocketPump.indexTable = new int[w.npcCount];
			Base37Util.crcTable = new int[w.npcCount];
			CryptoTables.stringTableB = new String[w.npcCount];
			GameFrame.pixels = new int[w.npcCount];
			NodeRing.scratchStrings = new String[w.npcCount];
			DefinitionArchive.intTable = new int[w.npcCount];
			db.E = new String[w.npcCount];
			GameFrame.rowBuffer = new int[w.npcCount];
			PolygonModel.spareTable = new int[w.npcCount];
			ca.b = new int[w.npcCount];
			Base37Util.sampleTable = new int[w.npcCount];
			db.R = new int[w.npcCount];
			RandomNumberSource.randomSeed = new int[w.npcCount];
			client.npcSprites = new int[w.npcCount][12];
			GameApplet.h_2 = new int[w.npcCount];
			bb.a = new int[w.npcCount];
			for(int index = 0; index < w.npcCount; ++index) {
				db.E[index] = SocketPump.readCString(63);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				CryptoTables.stringTableB[index] = SocketPump.readCString(47);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				GameApplet.h_2[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				Base37Util.crcTable[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				GameFrame.pixels[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				Base37Util.sampleTable[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				ca.b[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				// All 12 slots of one row are read before the next row starts, so the data is laid
				// out row by row.
				for(int part = 0; part < 12; ++part) {
					client.npcSprites[index][part] = db.readUnsignedByte(-26673);
					// 255 marks an empty slot
					if(client.npcSprites[index][part] == 255) {
						client.npcSprites[index][part] = -1;
					}
				}
			}
			for(int index = 0; index < w.npcCount; ++index) {
				DefinitionArchive.intTable[index] = wa.readInt(7);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				ErrorReporter.tables[index] = wa.readInt(7);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				RandomNumberSource.randomSeed[index] = wa.readInt(7);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				SocketPump.indexTable[index] = wa.readInt(7);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				bb.a[index] = i.readUnsignedShort(true);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				db.R[index] = i.readUnsignedShort(true);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				da.f[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				GameFrame.rowBuffer[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				PolygonModel.spareTable[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < w.npcCount; ++index) {
				NodeRing.scratchStrings[index] = SocketPump.readCString(66);
			}

			// ArchiveReader.C sizes two string tables, filled one after the other.
			ArchiveReader.C = i.readUnsignedShort(true);
			FileBuffer.names = new String[ArchiveReader.C];
			hb.c = new String[ArchiveReader.C];
			for(int index = 0; index < ArchiveReader.C; ++index) {
				FileBuffer.names[index] = SocketPump.readCString(51);
			}
			for(int index = 0; index < ArchiveReader.C; ++index) {
				hb.c[index] = SocketPump.readCString(71);
			}

			// client.Ve sizes one string table and five int tables; the string loop runs before
			// all the numeric ones.
			client.Ve = i.readUnsignedShort(true);
			ba.T = new String[client.Ve];
			hb.d = new int[client.Ve];
			fa.h = new int[client.Ve];
			TextureUtil.buffer = new int[client.Ve];
			Buffer.intCache = new int[client.Ve];
			SoftwareRenderer.scratchA = new int[client.Ve];
			for(int index = 0; index < client.Ve; ++index) {
				ba.T[index] = SocketPump.readCString(86);
			}
			for(int index = 0; index < client.Ve; ++index) {
				hb.d[index] = wa.readInt(7);
			}
			for(int index = 0; index < client.Ve; ++index) {
				fa.h[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < client.Ve; ++index) {
				Buffer.intCache[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < client.Ve; ++index) {
				SoftwareRenderer.scratchA[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < client.Ve; ++index) {
				TextureUtil.buffer[index] = db.readUnsignedByte(-26673);
			}

			// j.k sizes nine tables. The four plain string loops run before Buffer.intArr, and the
			// byte-valued tables come after it.
			j.k = i.readUnsignedShort(true);
			j.c = new int[j.k];
			ca.e = new String[j.k];
			MenuModel.labels = new String[j.k];
			w.d = new String[j.k];
			da.b = new int[j.k];
			CryptoTables.stringTableE = new String[j.k];
			j.h = new int[j.k];
			i.t = new int[j.k];
			Buffer.intArr = new int[j.k];
			for(int index = 0; index < j.k; ++index) {
				ca.e[index] = SocketPump.readCString(105);
			}
			for(int index = 0; index < j.k; ++index) {
				w.d[index] = SocketPump.readCString(62);
			}
			for(int index = 0; index < j.k; ++index) {
				CryptoTables.stringTableE[index] = SocketPump.readCString(51);
			}
			for(int index = 0; index < j.k; ++index) {
				MenuModel.labels[index] = SocketPump.readCString(38);
			}
			for(int index = 0; index < j.k; ++index) {
				// This table alone takes its values from strings, passing each string through
				// l.parseInt with the argument 255.
				Buffer.intArr[index] = l.parseInt(255, SocketPump.readCString(126));
			}
			for(int index = 0; index < j.k; ++index) {
				j.c[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < j.k; ++index) {
				j.h[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < j.k; ++index) {
				i.t[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < j.k; ++index) {
				da.b[index] = db.readUnsignedByte(-26673);
			}

			// SocketPump.reserveCount sizes the nine tables of this section, starting with four
			// string tables.
			SocketPump.reserveCount = i.readUnsignedShort(true);
			GameApplet.H = new int[SocketPump.reserveCount];
			ContentLoader.names = new String[SocketPump.reserveCount];
			client.tc = new String[SocketPump.reserveCount];
			da.c = new int[SocketPump.reserveCount];
			ObjectDefinition.keyNames = new String[SocketPump.reserveCount];
			DataCache.indexes = new int[SocketPump.reserveCount];
			TextureUtil.labels = new String[SocketPump.reserveCount];
			w.g = new int[SocketPump.reserveCount];
			l.lb = new int[SocketPump.reserveCount];
			for(int index = 0; index < SocketPump.reserveCount; ++index) {
				client.tc[index] = SocketPump.readCString(62);
			}
			for(int index = 0; index < SocketPump.reserveCount; ++index) {
				ObjectDefinition.keyNames[index] = SocketPump.readCString(30);
			}
			for(int index = 0; index < SocketPump.reserveCount; ++index) {
				ContentLoader.names[index] = SocketPump.readCString(125);
			}
			for(int index = 0; index < SocketPump.reserveCount; ++index) {
				TextureUtil.labels[index] = SocketPump.readCString(43);
			}
			// The revision check falls between the string and numeric loops of this section, so
			// any writeBuffer call it makes runs before w.g is read.
			if(revision < 97) {
				writeBuffer(null, 8, -83);
			}
			for(int index = 0; index < SocketPump.reserveCount; ++index) {
				w.g[index] = i.readUnsignedShort(true);
			}
			for(int index = 0; index < SocketPump.reserveCount; ++index) {
				GameApplet.H[index] = wa.readInt(7);
			}
			for(int index = 0; index < SocketPump.reserveCount; ++index) {
				da.c[index] = wa.readInt(7);
			}
			for(int index = 0; index < SocketPump.reserveCount; ++index) {
				DataCache.indexes[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < SocketPump.reserveCount; ++index) {
				l.lb[index] = db.readUnsignedByte(-26673);
			}

			// BlockMixer.blockIndex sizes just two tables, each filled by its own loop.
			BlockMixer.blockIndex = i.readUnsignedShort(true);
			wa.Rb = new int[BlockMixer.blockIndex];
			PolygonModel.scratchTable = new int[BlockMixer.blockIndex];
			for(int index = 0; index < BlockMixer.blockIndex; ++index) {
				PolygonModel.scratchTable[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < BlockMixer.blockIndex; ++index) {
				wa.Rb[index] = db.readUnsignedByte(-26673);
			}

			// SocketPump.writeCount sizes three tables. ReadBuffer.e is filled first, by
			// wa.readInt, before the two byte-valued ones.
			SocketPump.writeCount = i.readUnsignedShort(true);
			ArchiveReader.w = new int[SocketPump.writeCount];
			Tables.buffer = new int[SocketPump.writeCount];
			ReadBuffer.e = new int[SocketPump.writeCount];
			for(int index = 0; index < SocketPump.writeCount; ++index) {
				ReadBuffer.e[index] = wa.readInt(7);
			}
			for(int index = 0; index < SocketPump.writeCount; ++index) {
				Tables.buffer[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < SocketPump.writeCount; ++index) {
				ArchiveReader.w[index] = db.readUnsignedByte(-26673);
			}

			// db.ic is read and kept, but no array here is sized by it; the count for this
			// section's tables comes from ba.R.
			db.ic = i.readUnsignedShort(true);
			ba.R = i.readUnsignedShort(true);
			// Only the outer arrays of the two jagged tables are made here; their rows are created
			// in the length-prefixed loops below.
			ContentLoader.cachedContent = new int[ba.R][];
			HuffmanCodec.scratchTable = new int[ba.R];
			DataCache.sectorOffsets = new int[ba.R];
			l.q = new int[ba.R];
			HuffmanCodec.d = new int[ba.R][];
			ca.a = new String[ba.R];
			l.pb = new String[ba.R];
			for(int index = 0; index < ba.R; ++index) {
				ca.a[index] = SocketPump.readCString(109);
			}
			for(int index = 0; index < ba.R; ++index) {
				l.pb[index] = SocketPump.readCString(90);
			}
			for(int index = 0; index < ba.R; ++index) {
				HuffmanCodec.scratchTable[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < ba.R; ++index) {
				DataCache.sectorOffsets[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < ba.R; ++index) {
				l.q[index] = db.readUnsignedByte(-26673);
			}
			// These rows vary in length. Each row's length is read just before its entries, and a
			// length of 0 gives an empty row. This loop finishes every row of ContentLoader.cachedContent before HuffmanCodec.d is
			// read.
			for(int index = 0; index < ba.R; ++index) {
				int length = db.readUnsignedByte(-26673);
				ContentLoader.cachedContent[index] = new int[length];
				for(int part = 0; part < length; ++part) {
					ContentLoader.cachedContent[index][part] = i.readUnsignedShort(true);
				}
			}
			// Uses the same length-then-entries scheme as the loop above, but fills entries with
			// readUnsignedByte instead of readUnsignedShort.
			for(int index = 0; index < ba.R; ++index) {
				int length = db.readUnsignedByte(-26673);
				HuffmanCodec.d[index] = new int[length];
				for(int part = 0; part < length; ++part) {
					HuffmanCodec.d[index][part] = db.readUnsignedByte(-26673);
				}
			}

			// DataCache.sectorCount sizes the final section: two string tables followed by two
			// byte-valued tables.
			DataCache.sectorCount = i.readUnsignedShort(true);
			bb.g = new String[DataCache.sectorCount];
			DataCache.sectorSizes = new int[DataCache.sectorCount];
			ContentLoader.scratchInts = new int[DataCache.sectorCount];
			DataCache.labels = new String[DataCache.sectorCount];
			for(int index = 0; index < DataCache.sectorCount; ++index) {
				DataCache.labels[index] = SocketPump.readCString(126);
			}
			for(int index = 0; index < DataCache.sectorCount; ++index) {
				bb.g[index] = SocketPump.readCString(116);
			}
			for(int index = 0; index < DataCache.sectorCount; ++index) {
				ContentLoader.scratchInts[index] = db.readUnsignedByte(-26673);
			}
			for(int index = 0; index < DataCache.sectorCount; ++index) {
				DataCache.sectorSizes[index] = db.readUnsignedByte(-26673);
			}
			// Cleared only after the last section succeeds. If a read throws, control skips these
			// lines and both fields stay set.
			SeedSourceBase.integerData = null;
			ReadBuffer.stringData = null;
		} catch(RuntimeException e) {
			// Rethrows through FileBuffer.wrapException with a call summary. definitionData
			// appears only as "{...}" or "null", never as its contents.
			throw FileBuffer.wrapException(e, "n.B(" + (definitionData != null?"{...}":"null") + ',' + overrideCache + ',' + revision + ')');
		}
		// Reached only when loading succeeded, because the catch above always rethrows.
		if(GameApplet.Mb != 0) {
			client.cl++;
		}
	}

	/**
	 * Writes size bytes from buffer.buffer to GameApplet.idFile at offset 0. When check is
	 * anything but 24, it first calls loadDefinitions with null data, overrideCache true and
	 * revision 1.
	 */
	static final void writeBuffer(Buffer buffer, int size, int check) {
		try {
			if(check != 24) {
				loadDefinitions(null, true, 1);
			}
			// With no idFile open, the write is skipped but flushCount still advances.
			if(GameApplet.idFile != null) {
				try {
					// The seek to 0 comes first, so each write replaces the start of the file
					// instead of appending.
					GameApplet.idFile.seek((byte) 113, 0L);
					GameApplet.idFile.write(24, buffer.buffer, -3933, size);
				} catch(Exception e) {
					// Any failure in the seek or write, including a null buffer, is dropped here,
					// so callers see no error and flushCount still advances.
					;
				}
			}
			DefinitionArchive.flushCount++;
		} catch(RuntimeException e) {
			// Same wrapping as in loadDefinitions. The buffer is summarised as "{...}" or "null",
			// while size and check appear as numbers.
			throw FileBuffer.wrapException(e, "n.A(" + (buffer != null?"{...}":"null") + ',' + size + ',' + check + ')');
		}
	}
	
}
