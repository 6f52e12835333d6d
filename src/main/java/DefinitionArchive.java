/**
 * Holds a lookup from character code to a glyph offset, plus the bulk loader that fills the
 * definition tables held by other classes.
 */
final class DefinitionArchive {

	static int loadCount;
	static int flushCount;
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
		charIndex = new int[256];
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00A3$%^&*()-_=+[{]};:'@#~,<.>/?\\| ";
		// Every code from 0 to 255 gets an entry. Codes not found in the string share the entry
		// for position 74. Each position is multiplied by 9, so 'A' maps to 0 and 'B' to 9.
		for(int index = 0; index < 256; ++index) {
			int value;
			if((value = chars.indexOf(index)) == -1) {
				value = 74;
			}
			charIndex[index] = value * 9;
		}

	}
	
	/**
	 * Reads the definition tables in one fixed sequence. Each section first reads its count, then
	 * one loop per field. Swapping or removing any loop shifts every later read and misaligns
	 * every table after it. Each call replaces all the arrays, so earlier tables are dropped.
	 */
	static final void loadDefinitions(byte[] definitionData, boolean overrideCache, int revision) {
		try {
			// This counts attempts, since it runs before any read that might fail.
			DefinitionArchive.loadCount++;
			// Both sources are kept only for the length of this load and are cleared at the end.
			cb.b = ia.a(0, 8, "string.dat", definitionData);
			lb.unusedCalls1 = 0;
			ta.d = ia.a(0, 8, "integer.dat", definitionData);
			ab.counter = 0;
			// All eleven arrays in this section are sized by this one count.
			gb.opCount = i.a(true);
			na.spanBufferA = new int[gb.opCount];
			wa.B = new int[gb.opCount];
			da.a = new int[gb.opCount];
			na.spanBufferB = new int[gb.opCount];
			sa.buffers = new int[gb.opCount];
			sa.names = new String[gb.opCount];
			ga.stringTableD = new String[gb.opCount];
			eb.scratchArray = new int[gb.opCount];
			aa.strCache = new String[gb.opCount];
			mb.scratchB = new int[gb.opCount];
			ua.spare = new int[gb.opCount];
			for(int index = 0; index < gb.opCount; ++index) {
				aa.strCache[index] = ea.d(53);
			}
			for(int index = 0; index < gb.opCount; ++index) {
				ga.stringTableD[index] = ea.d(81);
			}
			for(int index = 0; index < gb.opCount; ++index) {
				sa.names[index] = ea.d(75);
			}
			// Unlike the other tables, this one also raises jb.sb to one past its largest value.
			for(int index = 0; index < gb.opCount; ++index) {
				sa.buffers[index] = i.a(true);
				// keep jb.sb one above the highest value read
				if(sa.buffers[index] + 1 > jb.sb) {
					jb.sb = sa.buffers[index] + 1;
				}
			}
			for(int index = 0; index < gb.opCount; ++index) {
				eb.scratchArray[index] = wa.b(7);
			}
			for(int index = 0; index < gb.opCount; ++index) {
				na.spanBufferA[index] = db.b(-26673);
			}
			for(int index = 0; index < gb.opCount; ++index) {
				mb.scratchB[index] = db.b(-26673);
			}
			for(int index = 0; index < gb.opCount; ++index) {
				da.a[index] = i.a(true);
			}
			for(int index = 0; index < gb.opCount; ++index) {
				na.spanBufferB[index] = wa.b(7);
			}
			for(int index = 0; index < gb.opCount; ++index) {
				ua.spare[index] = db.b(-26673);
			}
			for(int index = 0; index < gb.opCount; ++index) {
				wa.B[index] = db.b(-26673);
			}
			// This runs only after every field of the section has been read. An earlier overwrite
			// would be replaced by the read loops that follow. When overrideCache is true, no
			// entry is replaced.
			for(int index = 0; index < gb.opCount; ++index) {
				// members-only objects are replaced by a placeholder entry
				if(!overrideCache && wa.B[index] == 1) {
					aa.strCache[index] = "Members object";
					ga.stringTableD[index] = "You need to be a member to use this object";
					eb.scratchArray[index] = 0;
					sa.names[index] = "";
					mb.scratchB[index] = 0;
					da.a[index] = 0;
					ua.spare[index] = 1;
				}
			}

			w.e = i.a(true);
			sa.d = new int[w.e];
			da.f = new int[w.e];
			ea.I = new int[w.e];
			m.c = new int[w.e];
			ga.b = new String[w.e];
			ma.m = new int[w.e];
			eb.e = new String[w.e];
			DefinitionArchive.intTable = new int[w.e];
			db.E = new String[w.e];
			ma.j = new int[w.e];
			jb.p = new int[w.e];
			ca.b = new int[w.e];
			m.a = new int[w.e];
			db.R = new int[w.e];
			v.i = new int[w.e];
			// Each entry has exactly 12 slots, read in order for each entry.
			client.Jd = new int[w.e][12];
			la.h_2 = new int[w.e];
			bb.a = new int[w.e];
			for(int index = 0; index < w.e; ++index) {
				db.E[index] = ea.d(63);
			}
			for(int index = 0; index < w.e; ++index) {
				ga.b[index] = ea.d(47);
			}
			for(int index = 0; index < w.e; ++index) {
				la.h_2[index] = db.b(-26673);
			}
			for(int index = 0; index < w.e; ++index) {
				m.c[index] = db.b(-26673);
			}
			for(int index = 0; index < w.e; ++index) {
				ma.m[index] = db.b(-26673);
			}
			for(int index = 0; index < w.e; ++index) {
				m.a[index] = db.b(-26673);
			}
			for(int index = 0; index < w.e; ++index) {
				ca.b[index] = db.b(-26673);
			}
			// Slots are stored as -1 rather than 255, so checks for an empty slot must test -1.
			for(int index = 0; index < w.e; ++index) {
				for(int part = 0; part < 12; ++part) {
					client.Jd[index][part] = db.b(-26673);
					// 255 marks an empty slot
					if(client.Jd[index][part] == 255) {
						client.Jd[index][part] = -1;
					}
				}
			}
			for(int index = 0; index < w.e; ++index) {
				DefinitionArchive.intTable[index] = wa.b(7);
			}
			for(int index = 0; index < w.e; ++index) {
				sa.d[index] = wa.b(7);
			}
			for(int index = 0; index < w.e; ++index) {
				v.i[index] = wa.b(7);
			}
			for(int index = 0; index < w.e; ++index) {
				ea.I[index] = wa.b(7);
			}
			for(int index = 0; index < w.e; ++index) {
				bb.a[index] = i.a(true);
			}
			for(int index = 0; index < w.e; ++index) {
				db.R[index] = i.a(true);
			}
			for(int index = 0; index < w.e; ++index) {
				da.f[index] = db.b(-26673);
			}
			for(int index = 0; index < w.e; ++index) {
				ma.j[index] = db.b(-26673);
			}
			for(int index = 0; index < w.e; ++index) {
				jb.p[index] = db.b(-26673);
			}
			for(int index = 0; index < w.e; ++index) {
				eb.e[index] = ea.d(66);
			}

			ia.C = i.a(true);
			gb.j = new String[ia.C];
			hb.c = new String[ia.C];
			for(int index = 0; index < ia.C; ++index) {
				gb.j[index] = ea.d(51);
			}
			for(int index = 0; index < ia.C; ++index) {
				hb.c[index] = ea.d(71);
			}

			client.Ve = i.a(true);
			ba.T = new String[client.Ve];
			hb.d = new int[client.Ve];
			fa.h = new int[client.Ve];
			oa.b = new int[client.Ve];
			aa.C = new int[client.Ve];
			mb.Vb = new int[client.Ve];
			for(int index = 0; index < client.Ve; ++index) {
				ba.T[index] = ea.d(86);
			}
			for(int index = 0; index < client.Ve; ++index) {
				hb.d[index] = wa.b(7);
			}
			for(int index = 0; index < client.Ve; ++index) {
				fa.h[index] = db.b(-26673);
			}
			for(int index = 0; index < client.Ve; ++index) {
				aa.C[index] = db.b(-26673);
			}
			for(int index = 0; index < client.Ve; ++index) {
				mb.Vb[index] = db.b(-26673);
			}
			for(int index = 0; index < client.Ve; ++index) {
				oa.b[index] = db.b(-26673);
			}

			j.k = i.a(true);
			j.c = new int[j.k];
			ca.e = new String[j.k];
			h.e = new String[j.k];
			w.d = new String[j.k];
			da.b = new int[j.k];
			ga.e = new String[j.k];
			j.h = new int[j.k];
			i.t = new int[j.k];
			aa.H = new int[j.k];
			for(int index = 0; index < j.k; ++index) {
				ca.e[index] = ea.d(105);
			}
			for(int index = 0; index < j.k; ++index) {
				w.d[index] = ea.d(62);
			}
			for(int index = 0; index < j.k; ++index) {
				ga.e[index] = ea.d(51);
			}
			for(int index = 0; index < j.k; ++index) {
				h.e[index] = ea.d(38);
			}
			for(int index = 0; index < j.k; ++index) {
				aa.H[index] = l.a(255, ea.d(126));
			}
			for(int index = 0; index < j.k; ++index) {
				j.c[index] = db.b(-26673);
			}
			for(int index = 0; index < j.k; ++index) {
				j.h[index] = db.b(-26673);
			}
			for(int index = 0; index < j.k; ++index) {
				i.t[index] = db.b(-26673);
			}
			for(int index = 0; index < j.k; ++index) {
				da.b[index] = db.b(-26673);
			}

			ea.L = i.a(true);
			la.H = new int[ea.L];
			nb.a = new String[ea.L];
			client.tc = new String[ea.L];
			da.c = new int[ea.L];
			ab.K = new String[ea.L];
			qa.m = new int[ea.L];
			oa.a = new String[ea.L];
			w.g = new int[ea.L];
			l.lb = new int[ea.L];
			for(int index = 0; index < ea.L; ++index) {
				client.tc[index] = ea.d(62);
			}
			for(int index = 0; index < ea.L; ++index) {
				ab.K[index] = ea.d(30);
			}
			for(int index = 0; index < ea.L; ++index) {
				nb.a[index] = ea.d(125);
			}
			for(int index = 0; index < ea.L; ++index) {
				oa.a[index] = ea.d(43);
			}
			if(revision < 97) {
				writeBuffer(null, 8, -83);
			}
			for(int index = 0; index < ea.L; ++index) {
				w.g[index] = i.a(true);
			}
			for(int index = 0; index < ea.L; ++index) {
				la.H[index] = wa.b(7);
			}
			for(int index = 0; index < ea.L; ++index) {
				da.c[index] = wa.b(7);
			}
			for(int index = 0; index < ea.L; ++index) {
				qa.m[index] = db.b(-26673);
			}
			for(int index = 0; index < ea.L; ++index) {
				l.lb[index] = db.b(-26673);
			}

			fb.a = i.a(true);
			wa.Rb = new int[fb.a];
			jb.Sb = new int[fb.a];
			for(int index = 0; index < fb.a; ++index) {
				jb.Sb[index] = db.b(-26673);
			}
			for(int index = 0; index < fb.a; ++index) {
				wa.Rb[index] = db.b(-26673);
			}

			ea.N = i.a(true);
			ia.w = new int[ea.N];
			ua.d = new int[ea.N];
			cb.e = new int[ea.N];
			for(int index = 0; index < ea.N; ++index) {
				cb.e[index] = wa.b(7);
			}
			for(int index = 0; index < ea.N; ++index) {
				ua.d[index] = db.b(-26673);
			}
			for(int index = 0; index < ea.N; ++index) {
				ia.w[index] = db.b(-26673);
			}

			// This value is read here, between the previous section and the next count, so it must
			// stay at this point in the sequence.
			db.ic = i.a(true);
			ba.R = i.a(true);
			nb.b = new int[ba.R][];
			ja.k = new int[ba.R];
			qa.f = new int[ba.R];
			l.q = new int[ba.R];
			ja.d = new int[ba.R][];
			ca.a = new String[ba.R];
			l.pb = new String[ba.R];
			for(int index = 0; index < ba.R; ++index) {
				ca.a[index] = ea.d(109);
			}
			for(int index = 0; index < ba.R; ++index) {
				l.pb[index] = ea.d(90);
			}
			for(int index = 0; index < ba.R; ++index) {
				ja.k[index] = db.b(-26673);
			}
			for(int index = 0; index < ba.R; ++index) {
				qa.f[index] = db.b(-26673);
			}
			for(int index = 0; index < ba.R; ++index) {
				l.q[index] = db.b(-26673);
			}
			// These rows vary in length. Each row's length is read just before its entries, and a
			// length of 0 gives an empty row. This loop finishes every row of nb.b before ja.d is
			// read.
			for(int index = 0; index < ba.R; ++index) {
				int length = db.b(-26673);
				nb.b[index] = new int[length];
				for(int part = 0; part < length; ++part) {
					nb.b[index][part] = i.a(true);
				}
			}
			for(int index = 0; index < ba.R; ++index) {
				int length = db.b(-26673);
				ja.d[index] = new int[length];
				for(int part = 0; part < length; ++part) {
					ja.d[index][part] = db.b(-26673);
				}
			}

			qa.c = i.a(true);
			bb.g = new String[qa.c];
			qa.l = new int[qa.c];
			nb.h = new int[qa.c];
			qa.e = new String[qa.c];
			for(int index = 0; index < qa.c; ++index) {
				qa.e[index] = ea.d(126);
			}
			for(int index = 0; index < qa.c; ++index) {
				bb.g[index] = ea.d(116);
			}
			for(int index = 0; index < qa.c; ++index) {
				nb.h[index] = db.b(-26673);
			}
			for(int index = 0; index < qa.c; ++index) {
				qa.l[index] = db.b(-26673);
			}
			// Releases both sources once every table is filled. If an exception was thrown, they
			// stay set.
			ta.d = null;
			cb.b = null;
		} catch(RuntimeException e) {
			// A RuntimeException is rethrown wrapped with the call's arguments, but the data
			// itself is shown only as present or null.
			throw gb.wrapException(e, "n.B(" + (definitionData != null?"{...}":"null") + ',' + overrideCache + ',' + revision + ')');
		}
		// This runs only when the load completes without an exception.
		if(la.Mb != 0) {
			client.cl++;
		}
	}

	static final void writeBuffer(aa buffer, int size, int opcode) {
		try {
			if(opcode != 24) {
				loadDefinitions(null, true, 1);
			}
			// With no target set, nothing is sent, but the count below still increases.
			if(la.n_2 != null) {
				try {
					la.n_2.a((byte) 113, 0L);
					la.n_2.a(24, buffer.buffer, -3933, size);
				} catch(Exception e) {
					;
				}
			}
			DefinitionArchive.flushCount++;
		} catch(RuntimeException e) {
			throw gb.wrapException(e, "n.A(" + (buffer != null?"{...}":"null") + ',' + size + ',' + opcode + ')');
		}
	}
	
}
