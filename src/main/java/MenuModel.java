/**
 * Keeps a growable array of Config entries plus an optional hover line, and measures, draws and
 * hit-tests them as a column of text rows inside a translucent box. All the add methods go through
 * insertEntry, which fills the next spare slot through Config.configure, grows the array when it
 * is full, and then calls recalcLayout so boxWidth and boxHeight match the rows. findEntryAt and
 * hitTest both go through findEntry, which returns -1 when the box is empty or nothing is hit, -2
 * for the hover line, or a row index. Many methods take an extra code or guard argument whose
 * value picks the normal path or a side path, and runtime exceptions are rethrown through
 * FileBuffer.wrapException with a tag and the arguments. The static expandSamples and packPair use
 * no instance state.
 */
final class MenuModel {
    /**
     * This and the other static ...Calls fields are shared by all instances, and each one is
     * incremented by the method of the matching name; some methods increment only after an early
     * return on their guard argument.
     */
    static int getModeCalls;
    static int getBoxWidthCalls;
    /**
     * Widest row's string width plus 5, set by recalcLayout; a zero here or in boxHeight makes
     * findEntry return -1 without drawing.
     */
    private int boxWidth;
    static int getPrefixCalls;
    static int getLevelCalls;
    static int addDefaultCalls;
    static int getKeyCalls;
    static int getFlagsCalls;
    static int getBoxHeightCalls;
    static int removeCalls;
    static int getXCalls;
    static int insertEntryCalls;
    static int expandSamplesCalls;
    static int addHeaderCalls;
    /**
     * Slots at or past count hold spare Config objects, either blank ones from the constructor or
     * growth, or ones moved there by removeEntry, and insertEntry reconfigures them in place; the
     * getters read any index without checking it against count.
     */
    private Config[] entries;
    static int getNameCalls;
    static int sortCalls;
    static int setCountCalls;
    static int findEntryAtCalls;
    static int findEntryCalls;
    static int hitTestCalls;
    static int packPairCalls;
    static int addTitledCalls;
    static int addChoiceCalls;
    static int insertOptionCalls;
    static int getCountCalls;
    /**
     * lineHeight times the number of rows, counting the hover line when it is set.
     */
    private int boxHeight;
    static int addLineCalls;
    static int getTextCalls;
    static int getWidthCalls;
    static int addActionCalls;
    /**
     * Supplies the font height and string widths for layout and receives every draw call in
     * findEntry.
     */
    private SoftwareRenderer renderer;

    /**
     * Static, so it is shared by all instances; addLine sets it to null when its minCode is -44 or
     * above.
     */
    static String[] colorCodes
            = {"@whi@", "@cya@", "@cya@", "@whi@", "@yel@", "@cya@", "@whi@", "@whi@"};

    /**
     * Optional first row, drawn above the entries in its own colour; hit-testing it yields -2. It
     * is cleared by insertEntry with flagBits other than 10, by findEntryAt with a code other than
     * 104, and by addChoice with keep false.
     */
    private String hoverText;
    static int recalcCalls;
    /**
     * Number of live entries, and the bound for layout, drawing, sorting and removal.
     */
    private int count;
    /**
     * Font id passed to every renderer call for measuring and drawing.
     */
    private int font;
    static String[] labels;

    /**
     * Starts with no hover line, so the box stays 0 by 0 until an entry is added.
     */
    MenuModel(SoftwareRenderer renderer, int font) {
        this(renderer, font, null);
    }

    final int getKey(byte kind, int index) {
        try {
            // Kinds of 84 or below return 51 without reading any entry.
            if (kind <= 84) {
                return 51;
            }
            getKeyCalls++;
            // index is not checked against count; past entries.length the array access throws, and
            // the exception is wrapped below.
            return entries[index].key;
        } catch (RuntimeException e) {
            // Rethrows through FileBuffer.wrapException with a tag and the arguments, showing
            // arrays and strings only as {...} or null; every catch block in this class follows
            // the same pattern.
            throw FileBuffer.wrapException(e,
                    "h.W(" + kind + ',' + index + ')');
        }
    }

    // Fills output from the lookup table, writing each looked-up value twice:
    // eight values per block, then the remainder.
    static final void expandSamples(int outPos, int[] samples, int sample,
                                    int[] output, int offset, int pos, byte mode, int step) {
        int controlFlag = client.controlFlag;

        try {
            expandSamplesCalls++;

            // Only a negative offset produces output, and -offset is the number of values written.
            if (offset >= 0) {
                return;
            }

            // pos moves by the doubled step after each lookup, and there is one lookup for every
            // two outputs, so on average pos advances by the original step per output.
            step <<= 1;
            // Java keeps only the low five bits of an int shift count, and those bits are 8 here
            // and in every lookup below, so the table index is bits 8 to 15 of pos, from 0 to 255.
            // The sample argument is overwritten before it is used.
            sample = samples[pos >> 1390114760 & 0xff];
            pos += step;

            // Integer division truncates toward zero, so an offset of -20 gives block -2: two
            // passes of eight outputs, then the remainder.
            int block = offset / 8;
            boolean active = controlFlag == 0;

            // The loop alternates on active: when it is true, the loop checks whether block has
            // reached 0; when it is false, it writes one block of eight. The first pass is the
            // check when client.controlFlag is 0.
            while (true) {
                if (active) {
                    // ~block <= -1 holds once block >= 0, that is, when all full blocks are
                    // written.
                    if (~block <= -1) {
                        // -(offset % 8) is the leftover count; an offset of -20 gives 4, for 16 +
                        // 4 = 20 outputs in all.
                        block = -(offset % 8);
                        int n = 0;
                        // This throws ArithmeticException when (mode - 27) / 50 is 0, that is, for
                        // mode -22 to 76, so callers must pass a mode outside that range.
                        int unused = -98 / ((mode - 27) / 50);

                        boolean running = controlFlag == 0;

                        while (true) {
                            if (running) {
                                // Stops once n reaches the leftover count held in block.
                                if (~block >= ~n) {
                                    return;
                                }
                                running = false;
                            } else {
                                output[outPos++] = sample;

                                // A new sample is fetched after every odd n, so the remainder also
                                // writes each value twice.
                                if ((1 & n) == 1) {
                                    sample = samples[(pos & 0xff32) >> 775110152];
                                    pos += step;
                                }

                                n++;
                                running = true;
                            }
                        }
                    }
                    active = false;
                } else {
                    // One block writes eight values from four lookups, each value twice in a row;
                    // the fourth lookup is carried into the next block or the remainder.
                    output[outPos++] = sample;
                    output[outPos++] = sample;
                    sample = samples[pos >> 1994294312 & 0xff];
                    output[outPos++] = sample;
                    pos += step;

                    output[outPos++] = sample;
                    sample = samples[(0xff87 & pos) >> -1454689656];
                    output[outPos++] = sample;
                    pos += step;

                    output[outPos++] = sample;
                    sample = samples[0xff & pos >> -170985272];
                    output[outPos++] = sample;
                    pos += step;

                    output[outPos++] = sample;
                    sample = samples[0xff & pos >> -2059274680];
                    pos += step;
                    // block counts up from offset / 8 toward 0.
                    block++;
                    active = true;
                }
            }
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.I(" + outPos + ',' + (samples != null ? "{...}" : "null") + ',' + sample + ','
                            + (output != null ? "{...}" : "null") + ',' + offset + ',' + pos + ',' + mode
                            + ',' + step + ')');
        }
    }

    /**
     * Hit-tests without drawing and returns findEntry's result: -1 when the box is empty or
     * nothing is hit, -2 for the hover row, otherwise the index of the first row under the mouse.
     */
    final int findEntryAt(int baseY, int mouseY, int baseX, byte code, int mouseX) {
        try {
            findEntryAtCalls++;
            // Any code other than 104 drops the hover line before hit-testing, and the layout is
            // recalculated without it.
            if (code != 104) {
                hoverText = null;
                recalcLayout(2);
            }
            // When code was not 104 the hover line is already gone at this point, so -2 cannot be
            // returned.
            return findEntry(false, (byte) 35, mouseY, baseY, baseX, mouseX);
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.EA(" + baseY + ',' + mouseY + ',' + baseX + ',' + code + ',' + mouseX + ')');
        }
    }

    /**
     * Unlike most add methods, this passes valueB and extra through, and code decides whether the
     * hover line survives.
     */
    final void insertOption(int valueC, int groupId, int extra, int typeId, String name, String tag,
                            byte code, int valueB, int valueA) {
        try {
            insertOptionCalls++;
            // code ^ 0xfffffff5 equals 10 only when code is -1 (-1 ^ -11 = 10), so -1 keeps the
            // hover line and any other code makes insertEntry clear it.
            insertEntry(null, typeId, groupId, name, valueA, valueB, valueC, code ^ 0xfffffff5, extra, null,
                    null, tag);
            if (code == -1) {
                return;
            }
            // insertEntry has already cleared the hover line before recalculating, so clearing it
            // again here leaves the layout as it is.
            hoverText = null;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.O(" + valueC + ',' + groupId + ',' + extra + ',' + typeId + ',' + (name != null ? "{...}" : "null") + ','
                            + (tag != null ? "{...}" : "null") + ',' + code + ',' + valueB + ',' + valueA + ')');
        }
    }

    /**
     * Appends an entry that sets only name, valueA and tag, and keeps the hover line.
     */
    final void addLine(String name, int minCode, String tag, int value) {
        try {
            addLineCalls++;
            insertEntry(null, 0, 0, name, value, 0, 0, 10, 0, null, null, tag);
            if (minCode < -44)
                return;

            // colorCodes is static, so setting it to null affects every instance.
            colorCodes = null;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.A(" + (name != null ? "{...}" : "null") + ',' + minCode + ','
                            + (tag != null ? "{...}" : "null") + ',' + value + ')');
        }
    }

    final int getWidth(int index, int code) {
        try {
            // Any code but -1 sets renderer to null, and recalcLayout and findEntry dereference it
            // on their next call.
            if (code != -1) {
                renderer = null;
            }
            getWidthCalls++;
            return entries[index].width;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.H(" + index + ',' + code + ')');
        }
    }

    final int getBoxWidth(byte code) {
        try {
            getBoxWidthCalls++;
            // Only -15 leaves renderer in place.
            if (code != -15) {
                renderer = null;
            }
            return boxWidth;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.M(" + code + ')');
        }
    }

    final int getFlags(int index, byte kind) {
        try {
            getFlagsCalls++;
            // This throws ArithmeticException when -kind / 59 is 0, that is, for kind -58 to 58.
            int unused = -104 / (-kind / 59);
            return entries[index].flags;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.E(" + index + ',' + kind + ')');
        }
    }

    final void addAction(int code, int groupId, String tag, int valueA, int valueC, int typeId, String name) {
        try {
            // Only codes of -116 or below add an entry.
            if (code > -116) {
                return;
            }

            addActionCalls++;
            // valueB and extra are fixed at 0, and flagBits 10 keeps the hover line.
            insertEntry(null, typeId, groupId, name, valueA, 0, valueC, 10, 0, null, null, tag);
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.G(" + code + ',' + groupId + ',' + (tag != null ? "{...}" : "null") + ',' + valueA + ','
                            + valueC + ',' + typeId + ',' + (name != null ? "{...}" : "null") + ')');
        }
    }

    final String getPrefix(int code, int index) {
        try {
            getPrefixCalls++;
            // Any code but 17128 overwrites count with -71, and recalcLayout and findEntry then
            // see no entries.
            if (code != 17128) {
                count = -71;
            }
            // prefix is the first part of each drawn and measured row, joined to name by a space.
            return entries[index].prefix;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.AA(" + code + ',' + index + ')');
        }
    }

    final void addDefault(String tag, int valueA, int valueB, int groupId, int valueC, int extra,
                          int typeId, String name) {
        try {
            addDefaultCalls++;
            // Passes every value through with flagBits 10, so the hover line is kept.
            insertEntry(null, typeId, groupId, name, valueA, valueB, valueC, 10, extra, null, null, tag);
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.C(" + (tag != null ? "{...}" : "null") + ',' + valueA + ',' + valueB + ','
                            + groupId + ',' + valueC + ',' + extra + ',' + typeId + ','
                            + (name != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Reorders the live entries by their key field. No recalcLayout follows, because reordering
     * changes neither the widest row nor the row count.
     */
    final void sortEntries(byte flag) {
        int controlFlag = client.controlFlag;

        try {
            sortCalls++;
            // ~count == -1 holds only when count is 0, so there is nothing to sort.
            if (~count == -1) {
                return;
            }

            // Both arrays are sized to count, so the slots past count keep their places.
            int[] keys = new int[count];
            Object[] objects = new Object[count];

            // Only flag -48 skips the nested call, which passes -48 and so sorts once more.
            if (flag != -48) {
                sortEntries((byte) -48);
            }

            int i = 0;
            boolean active = controlFlag == 0;

            while (true) {
                if (active) {
                    if (~i <= ~count) {
                        // Buffer.sortByKey receives the keys and the entries side by side, and
                        // objects is then copied back over entries[0..count), so its order after
                        // this call becomes the new row order.
                        Buffer.sortByKey(1470570684, keys, objects);
                        int j = 0;

                        boolean copying = controlFlag == 0;

                        while (true) {
                            if (copying) {
                                if (j >= count) {
                                    return;
                                }
                                copying = false;
                            } else {
                                entries[j] = (Config) objects[j];
                                j++;
                                copying = true;
                            }
                        }
                    }
                    active = false;
                } else {
                    // Each key is read from the entry itself, so keys[i] and objects[i] always
                    // describe the same Config.
                    Config entry = entries[i];

                    keys[i] = entry.key;
                    objects[i] = entry;
                    i++;
                    active = true;
                }
            }
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.N(" + flag + ')');
        }
    }

    /**
     * Walks the rows from the top of the box at (baseX, baseY). With draw true it paints the box
     * and every row, and returns the last row under the mouse; with draw false it returns at the
     * first hit.
     */
    private final int findEntry(boolean draw, byte kind, int mouseY, int baseY, int baseX, int mouseX) {
        int controlFlag = client.controlFlag;

        try {
            findEntryCalls++;

            // An empty box returns -1 before any drawing.
            if (boxWidth == 0 || boxHeight == 0) {
                return -1;
            }

            if (draw) {
                renderer.drawTranslucentBox(baseX, boxHeight, boxWidth, (byte) -108, 160, 13684944, baseY);
            }

            // lineHeight is the font height plus 1, and rowY is the text y of the current row,
            // starting lineHeight - 3 below baseY.
            int lineHeight = 1 + renderer.getFontHeight(font, (byte) 57);
            int rowY = lineHeight + baseY + -3;

            int hit = -1;

            if (hoverText != null) {
                // A row is hit when mouseX lies strictly between baseX and baseX + boxWidth and
                // mouseY lies strictly between rowY + 3 - lineHeight and rowY + 3. For example,
                // baseY 100 and a font height of 11 give lineHeight 12 and rowY 109, so the first
                // row takes mouseY 101 to 111.
                if (mouseX > baseX && mouseY > -lineHeight + rowY - -3 && ~(rowY - -3) < ~mouseY
                        && ~mouseX > ~(boxWidth + baseX)) {
                    if (!draw) {
                        return -2;
                    }
                    // In draw mode -2 is kept unless an entry row below also matches.
                    hit = -2;
                }

                if (draw) {
                    renderer.drawString(hoverText, 65535, baseX + 2, font, rowY, kind + 81);
                }

                rowY += lineHeight;
            }

            // Both callers pass 35; any other kind returns 36 right after the hover row.
            if (kind != 35) {
                return 36;
            }

            int index = 0;
            boolean active = controlFlag == 0;

            while (true) {
                if (active) {
                    if (~index <= ~count) {
                        return hit;
                    }
                    active = false;
                    continue;
                }

                // Rows are drawn in this first colour value, which switches to the second value
                // when the row is under the mouse.
                int colour = 16777215;

                if (baseX < mouseX && 3 + rowY + -lineHeight < mouseY && 3 + rowY > mouseY
                        && mouseX < baseX + boxWidth) {
                    colour = 16776960;
                    if (!draw) {
                        return index;
                    }
                    hit = index;
                }

                if (draw) {
                    // Each row reads prefix, a space, then name, the same string that recalcLayout
                    // measures.
                    renderer.drawString(entries[index].prefix + " " + entries[index].name, colour, 2 + baseX,
                            font, rowY, 113);
                }

                rowY += lineHeight;
                index++;
                active = true;
            }
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.BA(" + draw + ',' + kind + ',' + mouseY + ',' + baseY + ','
                            + baseX + ',' + mouseX + ')');
        }
    }

    static final int packPair(int a1, int a2, int a3, int code) {
        try {
            packPairCalls++;

            // Only code 320862896 packs the values; any other code returns -37.
            if (code != 320862896) {
                return -37;
            }

            // Java keeps the low five bits of each shift count, so this computes (a1 << 8) + (a3
            // << 16) + a2. For example, a1 1, a2 2 and a3 3 give 256 + 196608 + 2 = 196866. The
            // parts are added, not masked, so an a1 or a2 above 255 spills into the next field.
            return (a1 << 1412698664) + ((a3 << 320862896) + a2);
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.K(" + a1 + ',' + a2 + ',' + a3 + ',' + code + ')');
        }
    }

    final void setCount(int newCount) {
        try {
            setCountCalls++;
            // count is set without checking entries.length; a value above it makes recalcLayout
            // index past the array and throw. Raising count exposes whatever Config objects sit in
            // those slots.
            count = newCount;
            recalcLayout(2);
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.B(" + newCount + ')');
        }
    }

    final void addHeader(boolean visible, int valueA, int typeId, String name, int groupId, String tag) {
        try {
            if (!visible) {
                getPrefix(105, -94);
            }
            // Appends with typeId, groupId, name, valueA and tag, and flagBits 10 keeps the hover
            // line.
            insertEntry(null, typeId, groupId, name, valueA, 0, 0, 10, 0, null, null, tag);
            addHeaderCalls++;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.FA(" + visible + ',' + valueA + ',' + typeId + ',' + (name != null ? "{...}" : "null") + ','
                            + groupId + ',' + (tag != null ? "{...}" : "null") + ')');
        }
    }

    final int getCount(int guard) {
        try {
            // A guard of 110 or less first appends an entry with null texts and valueA -111
            // through addTitled, and the returned count includes it; -77 is below -14, so
            // addTitled does not add a second entry.
            if (guard <= 110) {
                addTitled(null, -111, null, -77, null, null);
            }
            getCountCalls++;
            return count;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.L(" + guard + ')');
        }
    }

    final void addTitled(String tag, int valueA, String text, int checkValue, String textB, String name) {
        try {
            // This is the only add path that sets text and textB; typeId, groupId, valueB, valueC
            // and extra are 0, and the hover line is kept.
            insertEntry(text, 0, 0, name, valueA, 0, 0, 10, 0, null, textB, tag);
            // checkValue must be below -14, or this method calls itself once more, adding an
            // empty entry.
            if (checkValue >= -14) {
                addTitled(null, 44, null, -56, null, null);
            }
            addTitledCalls++;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.T(" + (tag != null ? "{...}" : "null") + ',' + valueA + ',' + (text != null ? "{...}" : "null") + ','
                            + checkValue + ',' + (textB != null ? "{...}" : "null") + ',' + (name != null ? "{...}" : "null") + ')');
        }
    }

    final String getName(int code, int index) {
        try {
            getNameCalls++;
            // Any other code appends two entries, because 24 is not below -14, so addTitled calls
            // itself once more.
            if (code != -23832)
                addTitled(null, 119, null, 24, null, null);

            return entries[index].name;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.D(" + code + ',' + index + ')');
        }
    }

    /**
     * Moves the entry at index to the end of the live range and shrinks count, keeping its Config
     * object as a spare slot. For example, count 3 with [A, B, C] and index 0 yields [B, C, A]
     * with count 2.
     */
    final void removeEntry(int index, int code) {
        int controlFlag = client.controlFlag;

        try {
            removeCalls++;
            // Indices outside 0 to count - 1 change nothing and throw nothing.
            if (~index <= -1 && ~count < ~index) {
                Config target = entries[index];
                // Only code 18949 performs the removal.
                if (code != 18949) {
                    return;
                }

                int shift = index;
                boolean active = controlFlag == 0;

                while (true) {
                    if (active) {
                        // Stops when shift reaches count - 1, after every later entry has moved
                        // down one slot.
                        if (~(-1 + count) >= ~shift) {
                            entries[--count] = target;
                            recalcLayout(2);
                            return;
                        }
                        active = false;
                    } else {
                        entries[shift] = entries[shift + 1];
                        shift++;
                        active = true;
                    }
                }
            }
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.U(" + index + ',' + code + ')');
        }
    }

    private final void insertEntry(String text, int typeId, int groupId, String name,
                                   int valueA, int valueB, int valueC, int flagBits,
                                   int extra, String textA, String textB, String tag) {
        int controlFlag = client.controlFlag;

        try {
            // A full array is replaced by one ten slots longer: the live entries are copied and
            // the remaining slots get new Config objects. For example, count 10 gives length 20,
            // with slots 10 to 19 fresh.
            if (count == this.entries.length) {
                Config[] old = this.entries;
                this.entries = new Config[10 + count];
                int slot = 0;
                boolean looping = controlFlag == 0;

                while (true) {
                    if (looping) {
                        if (~this.entries.length >= ~slot)
                            break;

                        looping = false;
                    } else {
                        fill: {
                            if (slot < count) {
                                this.entries[slot] = old[slot];
                                if (controlFlag == 0)
                                    break fill;
                            }

                            this.entries[slot] = new Config();
                        }
                        slot++;
                        looping = true;
                    }
                }
            }

            insertEntryCalls++;

            // insertOption with a code other than -1 is the only caller that passes a value other
            // than 10.
            if (flagBits != 10) {
                hoverText = null;
            }

            // configure receives a fixed -33 and the arguments in its own order, and count moves
            // past the filled slot.
            this.entries[count++].configure(valueB, extra, groupId, valueA, -33, textA, text,
                    typeId, name, valueC, textB, tag);
            // Layout is recomputed after every change, so boxWidth and boxHeight always match the
            // current entries.
            recalcLayout(2);
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.V(" + (text != null ? "{...}" : "null") + ',' + typeId + ',' + groupId + ','
                            + (name != null ? "{...}" : "null") + ',' + valueA + ',' + valueB + ',' + valueC
                            + ',' + flagBits + ',' + extra + ',' + (textA != null ? "{...}" : "null") + ','
                            + (textB != null ? "{...}" : "null") + ',' + (tag != null ? "{...}" : "null") + ')');
        }
    }

    final int getX(int index, int code) {
        try {
            // Any code but -3 returns -109 without reading an entry.
            if (code != -3)
                return -109;

            getXCalls++;
            return entries[index].x;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.R(" + index + ',' + code + ')');
        }
    }

    final int getBoxHeight(int guard) {
        try {
            // A guard above -74 returns -33 instead of boxHeight.
            if (guard > -74)
                return -33;

            getBoxHeightCalls++;
            return boxHeight;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.Q(" + guard + ')');
        }
    }

    /**
     * Sets boxHeight to one lineHeight per row and boxWidth to the widest row's string width plus
     * 5.
     */
    private final void recalcLayout(int pass) {
        int controlFlag = client.controlFlag;

        try {
            recalcCalls++;
            // For example, a font height of 11 gives lineHeight 12. A hover text 40 wide sets
            // boxWidth 45 and boxHeight 12. Entries 30 and 60 wide then bring boxHeight to 36 and boxWidth
            // to max(45, 35, 65) = 65.
            int lineHeight = 1 + renderer.getFontHeight(font, (byte) 103);

            // With no hover text both values start at 0, so a model with no entries stays 0 by 0.
            if (hoverText == null) {
                boxHeight = 0;
                boxWidth = 0;
                if (controlFlag != 0) {
                    boxHeight = lineHeight;
                    boxWidth = 5 + renderer.getStringWidth(3, hoverText, font);
                }
            } else {
                boxHeight = lineHeight;
                boxWidth = 5 + renderer.getStringWidth(3, hoverText, font);
            }

            int index = 0;
            boolean active = controlFlag == 0;

            while (true) {
                if (active) {
                    if (~count >= ~index) {
                        // Every caller in this class passes 2. Any other pass also runs getMode,
                        // which overwrites font.
                        if (pass != 2) {
                            getMode((byte) -6, 20);
                            return;
                        }
                        return;
                    }
                    active = false;
                } else {
                    // Each entry adds one row height, whatever its width.
                    boxHeight += lineHeight;
                    int entryWidth = 5 + renderer
                            .getStringWidth(3, entries[index].prefix + " " + entries[index].name, font);

                    // ~a > ~b holds when a < b, so boxWidth keeps the maximum.
                    if (~boxWidth > ~entryWidth) {
                        boxWidth = entryWidth;
                    }

                    index++;
                    active = true;
                }
            }
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.S(" + pass + ')');
        }
    }

    final String getText(int index, byte code) {
        try {
            // This throws ArithmeticException when (62 - code) / 34 is 0, that is, for code 29 to
            // 95.
            int unused = -79 % ((62 - code) / 34);
            getTextCalls++;
            return entries[index].text;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.P(" + index + ',' + code + ')');
        }
    }

    final int hitTest(int baseY, int mouseY, int mouseX, int baseX, boolean draw) {
        try {
            hitTestCalls++;
            if (!draw)
                getPrefix(-106, -105);

            // Always draws, through findEntry with draw true, and returns the last row under the
            // mouse, -2 when only the hover row is under it, or -1.
            return findEntry(true, (byte) 35, mouseY, baseY, baseX, mouseX);
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.F(" + baseY + ',' + mouseY + ',' + mouseX + ',' + baseX + ',' + draw + ')');
        }
    }

    final int getLevel(int index, int code) {
        try {
            // Any other code appends two entries, because -13 is not below -14, so addTitled calls
            // itself once more.
            if (code != -16346)
                addTitled(null, 40, null, -13, null, null);

            getLevelCalls++;
            return entries[index].level;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.DA(" + index + ',' + code + ')');
        }
    }

    final void addChoice(int typeId, int valueA, String name, String tag, boolean keep) {
        try {
            addChoiceCalls++;
            insertEntry(null, typeId, 0, name, valueA, 0, 0, 10, 0, null, null, tag);
            // With keep false the hover line is removed after the insert, and the layout is
            // recalculated a second time without it.
            if (keep) {
                return;
            }
            hoverText = null;
            recalcLayout(2);
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.CA(" + typeId + ',' + valueA + ',' + (name != null ? "{...}" : "null") + ','
                            + (tag != null ? "{...}" : "null") + ',' + keep + ')');
        }
    }

    final int getMode(byte code, int index) {
        try {
            // Codes of -101 or above overwrite font with 42, which changes later measurement and
            // drawing.
            if (code >= -101)
                font = 42;

            getModeCalls++;
            // index is not bounded by count.
            return entries[index].mode;
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.J(" + code + ',' + index + ')');
        }
    }

    MenuModel(SoftwareRenderer renderer, int font, String hover) {
        int controlFlag = client.controlFlag;
        boxHeight = 0;
        count = 0;
        boxWidth = 0;

        try {
            this.font = font;
            hoverText = hover;
            this.renderer = renderer;

            // Ten blank Config slots are preallocated, so the first ten adds reconfigure existing
            // objects instead of growing the array.
            entries = new Config[10];
            int i = 0;
            boolean active = controlFlag == 0;

            while (true) {
                if (active) {
                    if (~i <= -11) {
                        // Runs once the slots are filled, so boxWidth and boxHeight reflect the hover
                        // text before any entry exists.
                        recalcLayout(2);
                        return;
                    }
                    active = false;
                } else {
                    entries[i] = new Config();
                    i++;
                    active = true;
                }
            }
        } catch (RuntimeException e) {
            throw FileBuffer.wrapException(e,
                    "h.<init>(" + (renderer != null ? "{...}" : "null") + ',' + font + ','
                            + (hover != null ? "{...}" : "null") + ')');
        }
    }
}
