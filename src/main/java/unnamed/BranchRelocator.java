/*
 * Rewrites, in place, each big-endian 4-byte word matching the branch-with-link mask whose bit 1
 * is clear, subtracting the word's stream position from its target field; baseAddress advances by
 * the bytes scanned so the next call continues the positions.
 */
package unnamed;

public final class BranchRelocator implements ByteFilter
{
    private final boolean absolute = false;
    private int baseAddress;


    public BranchRelocator(int baseAddress)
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
            int instruction = (code[i] & 0xFF) << 24 | (code[i+1] & 0xFF) << 16 | (code[i+2] & 0xFF) << 8 | (code[i+3] & 0xFF);


            // Check for branch with link
            if (   (instruction & 0xFC000003) == 0x48000001
                && absolute == ((code[i+3] & 2) != 0) )
            {
                // Relocate address
                instruction = (instruction & 0x03FFFFFC) - (baseAddress + i - offset);

                // For word 0x48000101 at offset + 8 with baseAddress 0x1000, 0x100 minus 0x1008 is
                // 0xFFFFF0F8, written back as 0x4BFFF0F9; only bits 0–25 of the difference
                // survive.
                code[i]   = (byte) (0x48 | instruction >>> 24 & 3);
                code[i+1] = (byte)          (instruction >>>  16);
                code[i+2] = (byte)          (instruction >>>  8 );
                // The original low two bits are kept and ORed with the new low byte.
                code[i+3] = (byte) ((code[i+3] & 3) | instruction);
            }
        }

        length   = i - offset;
        baseAddress += length;
        return (length);
    }
}
