/**
 * Holds two helpers: a table-driven CRC over data from start up to end using
 * ResourceUtil.crcTable, and a transparent form of the perspective-correct textured span fill. The
 * span fill works out exact texture coordinates every 16 pixels by dividing the u and v numerators
 * by depth and steps linearly between them. Every four pixels shade picks one of four 16384-texel
 * blocks and a right shift. A shifted texel of 0 leaves the destination pixel untouched. Each call
 * bumps a static counter.
 */
final class TextureUtil
{
    static String[] labels;
    static int[] buffer;
    static int rasterCount;
    static int flatCount;
    static int crcCount;
    static int mode;

    static final int computeCrc(byte data[], int end, int check, int start)
    {
        try
        {
        crcCount++;
        // crc starts at -1 and the result is inverted, so an empty range (end <= start) returns 0.
        int crc = -1;
        int index = start;
        // Any check other than 255 returns 80 without reading data.
        if(check != 255)
            return 80;
        // Runs while index < end; each byte XORed with crc's low byte picks a table entry, which
        // is XORed with crc shifted right unsigned by 8 (2065417704 & 31 is 8).
        for(; ~end < ~index; index++)
            crc = ResourceUtil.crcTable[255 & (crc ^ data[index])] ^ crc >>> 2065417704;

        return ~crc;
        }
        catch(RuntimeException e)
        {
            throw FileBuffer.wrapException(e, "oa.B(" + (data != null ? "{...}" : "null") + ',' + end + ',' + check + ',' + start + ')');
        }
    }

    // Perspective-correct textured span; texels equal to 0 are transparent and skipped.
    static final void drawTexturedSpan(int length, int uNumStep, int shade, int uNum, int dest[], int depthStep, int pixel, int vNumStep, 
            int vNum, int v, int depth, int[] texels, boolean check, int u, int shadeStep, int offset)
    {
        int flow = client.flowControl;
        try
        {
            rasterCount++;
            // ~length >= -1 means length <= 0, so nothing is drawn.
            if(~length >= -1)
                return;
            int nextU = 0;
            if(!check)
                mode = 117;
            int nextV = 0;
            // Multiplied by 4 because shade advances only once per four pixels.
            shadeStep <<= 2;
            // With depth 0 the first look-ahead point stays at 0,0; otherwise it is the exact
            // start position, the shifts meaning << 7.
            if(depth != 0)
            {
                nextU = uNum / depth << 2032779591;
                nextV = vNum / depth << -1984898137;
            }
            // ~nextU <= -1 is nextU >= 0. nextU stays in 0..16256 so u >> 7 stays in one 128-texel
            // row; v needs no clamp because lookups mask it with 0x3f80 (16256).
            if(~nextU <= -1)
            {
                if(nextU > 16256)
                {
                    nextU = 16256;
                    if(flow != 0)
                        nextU = 0;
                }
            } else
            {
                nextU = 0;
            }
            // Counts pixels still to draw and drops by 16 per pass.
            int remaining = length;
            int state;
            if(flow != 0)
                state = 0;
            else
                state = 1;
            while(true)
            {
                if(state != 0)
                {
                    if(remaining <= 0)
                        return;
                    state = 0;
                } else
                {
                    // The old look-ahead point becomes the current one, and one step of the
                    // numerators gives the next; if depth reaches 0, nextU and nextV keep their
                    // old values.
                    uNum += uNumStep;
                    depth += depthStep;
                    vNum += vNumStep;
                    v = nextV;
                    u = nextU;
                    if(~depth != -1)
                    {
                        nextV = vNum / depth << 966371847;
                        nextU = uNum / depth << 1888885831;
                    }
                    clampNext:
                    {
                        if(~nextU > -1)
                        {
                            nextU = 0;
                            if(flow == 0)
                                break clampNext;
                        }
                        if(nextU > 16256)
                            nextU = 16256;
                    }
                    // Both shifts are >> 4, spreading the gap over 16 pixels even when fewer
                    // remain; u 0 to nextU 16256 gives 1016 per pixel.
                    int uStep = -u + nextU >> 190449924;
                    int vStep = -v + nextV >> -1288064316;
                    // shade & 0x600000 in u becomes block offset 0, 16384, 32768 or 49152 after u
                    // >> 7, and shade >> 23 is the texel shift; shade 0x1A00000 gives block 1 and
                    // shift 3.
                    u += shade & 0x600000;
                    int shift = shade >> -2060459113;
                    shade += shadeStep;
                    span:
                    {
                        // ~remaining <= -17 is remaining >= 16: one unrolled block of 16 pixels in
                        // four groups of four.
                        if(~remaining <= -17)
                        {
                            // A shifted texel of 0 skips the write but offset still advances; (v &
                            // 0x3f80) + (u >> 7) is row * 128 + column plus the block offset.
                            if(~(pixel = texels[(u >> 1596327175) + (v & 0x3f80)] >>> shift) != -1)
                                dest[offset] = pixel;
                            offset++;
                            v += vStep;
                            u += uStep;
                            if(~(pixel = texels[(v & 0x3f80) + (u >> -1633900473)] >>> shift) != -1)
                                dest[offset] = pixel;
                            u += uStep;
                            v += vStep;
                            offset++;
                            if(~(pixel = texels[(0x3f80 & v) + (u >> -680408409)] >>> shift) != -1)
                                dest[offset] = pixel;
                            offset++;
                            u += uStep;
                            v += vStep;
                            if((pixel = texels[(v & 0x3f80) - -(u >> 789312743)] >>> shift) != 0)
                                dest[offset] = pixel;
                            offset++;
                            v += vStep;
                            // u & 0x3fff drops the previous group's block bits before adding those
                            // of the updated shade.
                            u = (0x600000 & shade) + (0x3fff & u + uStep);
                            int shift2 = shade >> 1332216823;
                            if(~(pixel = texels[(u >> 471833383) + (0x3f80 & v)] >>> shift2) != -1)
                                dest[offset] = pixel;
                            shade += shadeStep;
                            v += vStep;
                            u += uStep;
                            offset++;
                            if(~(pixel = texels[(u >> -985457049) + (v & 0x3f80)] >>> shift2) != -1)
                                dest[offset] = pixel;
                            offset++;
                            v += vStep;
                            u += uStep;
                            if(~(pixel = texels[(v & 0x3f80) + (u >> 2060624327)] >>> shift2) != -1)
                                dest[offset] = pixel;
                            offset++;
                            u += uStep;
                            v += vStep;
                            if(~(pixel = texels[(u >> 1284816583) + (0x3f80 & v)] >>> shift2) != -1)
                                dest[offset] = pixel;
                            v += vStep;
                            offset++;
                            int steppedU = u + uStep;
                            int shift3 = shade >> -164950729;
                            u = (steppedU & 0x3fff) + (0x600000 & shade);
                            shade += shadeStep;
                            if((pixel = texels[(0x3f80 & v) - -(u >> -1103414841)] >>> shift3) != 0)
                                dest[offset] = pixel;
                            offset++;
                            v += vStep;
                            u += uStep;
                            if((pixel = texels[(v & 0x3f80) - -(u >> 343424295)] >>> shift3) != 0)
                                dest[offset] = pixel;
                            v += vStep;
                            u += uStep;
                            offset++;
                            if(~(pixel = texels[(0x3f80 & v) - -(u >> 434647431)] >>> shift3) != -1)
                                dest[offset] = pixel;
                            u += uStep;
                            offset++;
                            v += vStep;
                            if((pixel = texels[(u >> 279654439) + (v & 0x3f80)] >>> shift3) != 0)
                                dest[offset] = pixel;
                            v += vStep;
                            offset++;
                            u = (u + uStep & 0x3fff) - -(0x600000 & shade);
                            shift = shade >> 1298797975;
                            if(~(pixel = texels[(0x3f80 & v) - -(u >> -2013685241)] >>> shift) != -1)
                                dest[offset] = pixel;
                            shade += shadeStep;
                            offset++;
                            u += uStep;
                            v += vStep;
                            if(~(pixel = texels[(u >> 418273447) + (v & 0x3f80)] >>> shift) != -1)
                                dest[offset] = pixel;
                            v += vStep;
                            u += uStep;
                            offset++;
                            if((pixel = texels[(0x3f80 & v) + (u >> 1060125543)] >>> shift) != 0)
                                dest[offset] = pixel;
                            v += vStep;
                            offset++;
                            u += uStep;
                            if((pixel = texels[(u >> 389994695) + (v & 0x3f80)] >>> shift) != 0)
                                dest[offset] = pixel;
                            offset++;
                            // With flowControl 0 a full block skips the remainder loop.
                            if(flow == 0)
                                break span;
                        }
                        // fewer than 16 pixels left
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
                                // Ends when index reaches remaining.
                                if(~index <= ~remaining)
                                    break;
                                remainderState = 0;
                            } else
                            {
                                if((pixel = texels[(0x3f80 & v) - -(u >> -23974425)] >>> shift) != 0)
                                    dest[offset] = pixel;
                                offset++;
                                v += vStep;
                                u += uStep;
                                // Here block bits and shift are refreshed after every fourth pixel
                                // (index 3, 7 and 11), not before it as in the full block.
                                if((3 & index) == 3)
                                {
                                    u = (shade & 0x600000) + (u & 0x3fff);
                                    shift = shade >> -2032364585;
                                    shade += shadeStep;
                                }
                                index++;
                                remainderState = 1;
                            }
                        }
                    }
                    // After a partial block remaining falls to 0 or below and the next test
                    // returns.
                    remaining -= 16;
                    state = 1;
                }
            }
        }
        catch(RuntimeException e)
        {
            throw FileBuffer.wrapException(e, "oa.A(" + length + ',' + uNumStep + ',' + shade + ',' + uNum + ',' + (dest != null ? "{...}" : "null") + ',' + depthStep + ',' + pixel + ',' + vNumStep + ',' + vNum + ',' + v + ',' + depth + ',' + (texels != null ? "{...}" : "null") + ',' + check + ',' + u + ',' + shadeStep + ',' + offset + ')');
        }
    }
}
