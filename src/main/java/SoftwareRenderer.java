/*
 * Software drawing helpers on top of CodecTables. drawTexturedScanline fills part of a row of an
 * int buffer from a 128-by-128 texture. It computes exact perspective texture coordinates only
 * every 16 pixels by dividing the u and v numerators by depth, stepping linearly in between, while
 * shade picks one of four texture blocks and a right shift for each texel. drawWithRenderer routes
 * a sprite id by numeric range to the attached renderer or to the inherited clipped draw.
 * buildMuLawTable builds a 256-entry byte table decoding mu-law codes.
 */
import java.awt.Component;

final class SoftwareRenderer extends CodecTables
{
    static int tableBuilds;
    client     renderer;
    static int drawCount;
    static int[] scratchA;
    static int[] scratchB;
    static int scanCount;

    SoftwareRenderer(int width, int height, int spriteCount, Component component)
    {
        super(width, height, spriteCount, component);
    }

    // Perspective-correct textured scanline, drawn in blocks of 16 pixels followed by the remainder.
    static final void drawTexturedScanline(int shadeStep, int vNumStep, int offset, int uNum, int[] dest, 
            int shade, int uNumStep, int depth, int depthStep, int[] texels, byte check, int length, 
            int v, int u, int vNum)
    {
        int flow = client.flowControl;
        try
        {
        scanCount++;
        // Zero or negative lengths draw nothing.
        if(length <= 0)
            return;
        int nextU = 0;
        int nextV = 0;
        // With depth 0 the passed-in u and v are kept, avoiding a division by zero. Shift counts
        // use only their low 5 bits, so each << here is << 7: coordinates are texel positions
        // times 128.
        if(depth != 0)
        {
            v = vNum / depth << -1047849753;
            u = uNum / depth << -1796287641;
        }
        // Set from shade before the first pixel in both the block and remainder paths.
        int shift = 0;
        vNum += vNumStep;
        // u is clamped to 0..16256 (column 127 times 128) so u >> 7 stays in one 128-texel row; v
        // is not clamped because every lookup masks it with 16256.
        if(u >= 0)
        {
            if(u > 16256)
            {
                u = 16256;
                if(flow != 0)
                    u = 0;
            }
        } else
        {
            u = 0;
        }
        // One step of the numerators and depth gives the point 16 pixels ahead, which becomes
        // nextU and nextV.
        uNum += uNumStep;
        depth += depthStep;
        if(~depth != -1)
        {
            nextU = uNum / depth << -290413785;
            nextV = vNum / depth << 1209887783;
        }
        clampStart:
        {
            if(nextU < 0)
            {
                nextU = 0;
                if(flow == 0)
                    break clampStart;
            }
            if(nextU > 16256)
                nextU = 16256;
        }
        // Both shifts mean >> 4, spreading the gap over 16 pixels; u 0 to nextU 16256 gives a
        // uStep of 1016, about 7.9 texels per pixel.
        int vStep = nextV - v >> 954984196;
        int uStep = nextU + -u >> 1056646468;
        if(check >= -88)
            drawTexturedScanline(109, 10, -109, -72, null, 108, 32, 66, 45, null, (byte)37, -53, 
                    20, -110, -103);
        // The shift means >> 4, counting whole 16-pixel blocks; length 37 gives 2 blocks and then
        // 37 & 15 = 5 remainder pixels.
        int blocks = length >> -388421500;
        int state;
        if(flow != 0)
            state = 0;
        else
            state = 1;
        // With flowControl 0 blocks is tested before each block, and the remainder path returns
        // from the method.
        while(true)
        {
            if(state != 0)
            {
                if(blocks <= 0)
                {
                    // remaining pixels after the full blocks
                    int index = 0;
                    int remainderState;
                    if(flow != 0)
                        remainderState = 0;
                    else
                        remainderState = 1;
                    while(true)
                    {
                        if(remainderState != 0)
                        {
                            // The remainder draws length & 15 pixels; at index 0, 4, 8 and 12 it
                            // refreshes shift and the block bits from shade before the pixel.
                            if((0xf & length) <= index)
                                return;
                            remainderState = 0;
                        } else
                        {
                            if((index & 3) == 0)
                            {
                                shift = shade >> 1396637815;
                                // u & 0x3fff keeps column and fraction and drops old block bits;
                                // shade & 0x600000 adds 0, 16384, 32768 or 49152 after u >> 7
                                // (0x200000 >> 7 = 16384). Shade 0x1A00000 gives block 1 and shift
                                // 3.
                                u = (0x600000 & shade) + (u & 0x3fff);
                                shade += shadeStep;
                            }
                            // v & 16256 is row times 128, so the index is row * 128 + column plus
                            // the block offset; every pixel is written, with no transparency test.
                            dest[offset++] = texels[(u >> -1299205305) + Bits.and(v, 16256)] >>> shift;
                            u += uStep;
                            v += vStep;
                            index++;
                            remainderState = 1;
                        }
                    }
                }
                state = 0;
            } else
            {
                // A block draws 16 pixels in four groups of four, each taking its block bits and
                // shift from the current shade and then advancing shade by shadeStep.
                u += shade & 0x600000;
                int shift1 = shade >> 1195810327;
                dest[offset++] = texels[(u >> 1410322407) + Bits.and(16256, v)] >>> shift1;
                shade += shadeStep;
                u += uStep;
                v += vStep;
                dest[offset++] = texels[(u >> -1258225017) + Bits.and(16256, v)] >>> shift1;
                u += uStep;
                v += vStep;
                dest[offset++] = texels[Bits.and(16256, v) - -(u >> 1815736903)] >>> shift1;
                u += uStep;
                v += vStep;
                dest[offset++] = texels[(u >> 167829863) + Bits.and(v, 16256)] >>> shift1;
                int u1 = u + uStep;
                v += vStep;
                int shift2 = shade >> -113766089;
                // The 0x3fff mask strips the previous group's block bits so they do not pile up
                // across groups.
                u = (0x3fff & u1) + (0x600000 & shade);
                shade += shadeStep;
                dest[offset++] = texels[(u >> -33204505) + Bits.and(16256, v)] >>> shift2;
                v += vStep;
                u += uStep;
                dest[offset++] = texels[Bits.and(16256, v) - -(u >> 1551670599)] >>> shift2;
                v += vStep;
                u += uStep;
                dest[offset++] = texels[(u >> 1763105831) + Bits.and(16256, v)] >>> shift2;
                u += uStep;
                v += vStep;
                dest[offset++] = texels[(u >> -49678713) + Bits.and(v, 16256)] >>> shift2;
                int u2 = u + uStep;
                v += vStep;
                int shift3 = shade >> 1681394455;
                u = (0x600000 & shade) + (u2 & 0x3fff);
                dest[offset++] = texels[(u >> 1561963719) + Bits.and(16256, v)] >>> shift3;
                shade += shadeStep;
                u += uStep;
                v += vStep;
                dest[offset++] = texels[Bits.and(16256, v) + (u >> -1258013593)] >>> shift3;
                v += vStep;
                u += uStep;
                dest[offset++] = texels[(u >> 232309863) + Bits.and(16256, v)] >>> shift3;
                u += uStep;
                v += vStep;
                dest[offset++] = texels[(u >> -1172872121) + Bits.and(v, 16256)] >>> shift3;
                v += vStep;
                int u3 = u + uStep;
                shift = shade >> -1440939177;
                u = (0x600000 & shade) + (0x3fff & u3);
                dest[offset++] = texels[(u >> 99406055) + Bits.and(v, 16256)] >>> shift;
                shade += shadeStep;
                v += vStep;
                u += uStep;
                dest[offset++] = texels[(u >> -592213401) + Bits.and(v, 16256)] >>> shift;
                u += uStep;
                v += vStep;
                dest[offset++] = texels[(u >> 1352183527) + Bits.and(16256, v)] >>> shift;
                v += vStep;
                u += uStep;
                dest[offset++] = texels[(u >> -366395705) + Bits.and(16256, v)] >>> shift;
                // The look-ahead point becomes the current one and a new one is computed 16 pixels
                // further on, so linear stepping error never runs past one block.
                vNum += vNumStep;
                uNum += uNumStep;
                depth += depthStep;
                v = nextV;
                u = nextU;
                // If depth reaches 0 the division is skipped and nextU and nextV keep their old
                // values.
                if(~depth != -1)
                {
                    nextV = vNum / depth << -1259223097;
                    nextU = uNum / depth << 1827028327;
                }
                clampBlock:
                {
                    if(nextU < 0)
                    {
                        nextU = 0;
                        if(flow == 0)
                            break clampBlock;
                    }
                    // ~nextU < -16257 means nextU > 16256.
                    if(~nextU < -16257)
                        nextU = 16256;
                }
                vStep = -v + nextV >> -431952540;
                uStep = nextU + -u >> -1353850588;
                blocks--;
                state = 1;
            }
        }
        }
        catch(RuntimeException e)
        {
            throw FileBuffer.wrapException(e, "mb.LB(" + shadeStep + ',' + vNumStep + ',' + offset + ',' + uNum + ',' + (dest != null ? "{...}" : "null") + ',' + shade + ',' + uNumStep + ',' + depth + ',' + depthStep + ',' + (texels != null ? "{...}" : "null") + ',' + check + ',' + length + ',' + v + ',' + u + ',' + vNum + ')');
        }
    }

    final void drawWithRenderer(int check, int y, int height, int frame, int width, int x, int spriteId, 
            int tint)
    {
        int flow = client.flowControl;
        try
        {
        // Ranges are tested from the top, and each target gets the id minus its range base: 50000
        // and up are effect sprites, 40000..49999 items, 20000..39999 NPCs, 5000..19999 players;
        // 45123 becomes item 5123. Ids below 5000 go unchanged to the inherited drawSpriteClipped.
        dispatch:
        {
            if(spriteId >= 50000)
            {
                renderer.drawEffectSprite(width, y, tint, spriteId - 50000, x, height, -98);
                if(flow == 0)
                    break dispatch;
            }
            if(spriteId >= 40000)
            {
                renderer.drawItemSprite(width, -40000 + spriteId, x, height, tint, y, 0);
                if(flow == 0)
                    break dispatch;
            }
            // ~spriteId <= -20001 is spriteId >= 20000.
            if(~spriteId <= -20001)
            {
                renderer.drawNpcSprite(frame, x, check + 24290, tint, y, height, width, spriteId - 20000);
                if(flow == 0)
                    break dispatch;
            }
            if(spriteId >= 5000)
            {
                renderer.drawPlayerSprite(tint, height, frame, x, -5000 + spriteId, (byte)-114, width, y);
                if(flow != 0)
                    super.drawSpriteClipped(x, y, 96, width, spriteId, tint);
            } else
            {
                super.drawSpriteClipped(x, y, 96, width, spriteId, tint);
            }
        }
        drawCount++;
        // Only check -31782 returns here after counting the draw.
        if(check == -31782)
            return;
        drawWithRenderer(-111, -88, 27, -69, -118, 24, 112, -117);
        }
        catch(RuntimeException e)
        {
            throw FileBuffer.wrapException(e, "mb.VA(" + check + ',' + y + ',' + height + ',' + frame + ',' + width + ',' + x + ',' + spriteId + ',' + tint + ')');
        }
    }

    static int xorValues(int left, int right)
    {
        try
        {
        return left ^ right;
        }
        catch(RuntimeException e)
        {
            throw FileBuffer.wrapException(e, "mb.JB(" + left + ',' + right + ')');
        }
    }

    static final byte[] buildMuLawTable(byte check)
    {
        try
        {
        tableBuilds++;
        byte table[] = new byte[256];
        // Any check above -63 returns null.
        if(check > -63)
            return null;
        // Each code is inverted, then split into a sign (bit 7), an exponent (bits 4 to 6) and a
        // mantissa (bits 0 to 3).
        for(int sample = -128; sample < 127; sample++)
        {
            int inverted = ~(byte)sample;
            int sign = 128 & inverted;
            // The shifts mean << 1 and >> 4; (124 & inverted) >> 4 is the exponent e because bits
            // 2 and 3 drop off. The value is (8m + 132) << e minus 132; code 0 inverts to all
            // ones, giving m 15, e 7 and (63 << 9) - 132 = 32124.
            int value = -132 + (((inverted & 0xf | 0x10) << -742710783) - -1 << 2 + ((124 & inverted) >> 1788566564));
            // Bit 7 of the inverted code negates the value, so code 0 becomes -32124.
            if(sign != 0)
                value = -value;
            // Indexed by the unsigned code, each entry holds the value divided by 256 and
            // truncated toward zero: -32124 / 256 = -125, and code 255 (inverted 0) decodes to 0.
            table[Bits.and(255, sample)] = (byte)(value / 256);
        }

        return table;
        }
        catch(RuntimeException e)
        {
            throw FileBuffer.wrapException(e, "mb.KB(" + check + ')');
        }
    }
}
