/*
 * Rewrites, in place, each 4-byte big-endian word whose first byte is 0x40 with the top two bits
 * of the second byte clear, or 0x7F with both set. The address in its low 30 bits becomes one
 * relative to the word's position in the stream, and baseAddress advances so later chunks continue
 * those positions.
 */
package unnamed;

public final class AdrpRelocator implements ByteFilter
{
    private final boolean absolute = false;
    private int baseAddress;


    public AdrpRelocator(int baseAddress)
    {
        this.baseAddress = baseAddress;
    }


    @Override
    public final int filter(byte[] code, int offset, int length)
    {
        final int max = offset + length - 4;
        int       i;

        for ( i = offset; i <= max; i += 4 )
        {
            if (   (code[i  ] == 0x40 && (code[i+1] & 0xC0) == 0x00)
                || (code[i  ] == 0x7F && (code[i+1] & 0xC0) == 0xC0) )
            {
                int instruction = ((code[i] & 0xFF) << 24 | (code[i+1] & 0xFF) << 16 | (code[i+2] & 0xFF) << 8 | (code[i+3] & 0xFF)) << 2;

                // Relocate address
                instruction = (instruction - (baseAddress + i - offset)) >>> 2;
                // With baseAddress 0x100 and word 0x40000010 at offset, 0x40 minus 0x100 gives
                // 0x3FFFFFD0 after the shift; bit 22 is set, so bits 22–29 fill and the result is
                // 0x7FFFFFD0.
                instruction = (0 - (instruction >>> 22 & 1)) << 22 & 0x3FFFFFFF | instruction & 0x003FFFFF | 0x40000000;

                code[i  ] = (byte)  (instruction >>> 24);
                code[i+1] = (byte)  (instruction >>> 16);
                code[i+2] = (byte)  (instruction >>> 8 );
                code[i+3] = (byte)   instruction;
            }
        }

        // Only whole words are counted, so trailing 1–3 bytes are excluded, and a length under 4
        // returns 0.
        length   = i - offset;
        baseAddress += length;
        return (length);
    }
}
