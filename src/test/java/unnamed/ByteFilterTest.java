package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Each input holds one branch whose target was made absolute by the encoder; decoding makes it
 * relative again. The expected bytes were worked out by hand.
 */
class ByteFilterTest {

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    void x86CallTargetBecomesRelativeToTheNextInstruction() {
        // CALL to absolute 0x15 from the instruction ending at 5: relative 0x10.
        byte[] code = bytes(0xE8, 0x15, 0, 0, 0, 0x90, 0x90, 0x90, 0x90, 0x90);
        assertEquals(6, new BranchConverter(0).filter(code, 0, code.length));
        assertArrayEquals(bytes(0xE8, 0x10, 0, 0, 0, 0x90, 0x90, 0x90, 0x90, 0x90), code);
    }

    @Test
    void x86OperandWithoutASignByteIsLeftAlone() {
        byte[] code = bytes(0xE8, 0x15, 0, 0, 0x12, 0x90, 0x90, 0x90, 0x90, 0x90);
        byte[] unchanged = code.clone();
        new BranchConverter(0).filter(code, 0, code.length);
        assertArrayEquals(unchanged, code);
    }

    @Test
    void powerPcBranchWithLinkBecomesRelative() {
        // bl to absolute 0x104 at offset 4: relative 0x100; the nop before it stays.
        byte[] code = bytes(0x60, 0, 0, 0, 0x48, 0x00, 0x01, 0x05);
        assertEquals(8, new BranchRelocator(0).filter(code, 0, code.length));
        assertArrayEquals(bytes(0x60, 0, 0, 0, 0x48, 0x00, 0x01, 0x01), code);
    }

    @Test
    void sparcCallBecomesRelativeAndATrailingPartialWordIsNotCounted() {
        // call to absolute word 0x12 (byte 0x48) at offset 8: relative word 0x10.
        byte[] code = bytes(0x01, 0, 0, 0, 0x01, 0, 0, 0, 0x40, 0x00, 0x00, 0x12, 0x40, 0x00);
        assertEquals(12, new AdrpRelocator(0).filter(code, 0, code.length));
        assertArrayEquals(bytes(0x01, 0, 0, 0, 0x01, 0, 0, 0, 0x40, 0x00, 0x00, 0x10, 0x40, 0x00), code);
    }

    @Test
    void positionCarriesOverBetweenCalls() {
        // The second call starts at stream position 4, so the same absolute target 0x104 gives
        // 0x100 for a bl at offset 0 of the second fragment.
        BranchRelocator filter = new BranchRelocator(0);
        byte[] first = bytes(0x60, 0, 0, 0);
        byte[] second = bytes(0x48, 0x00, 0x01, 0x05);
        filter.filter(first, 0, 4);
        filter.filter(second, 0, 4);
        assertArrayEquals(bytes(0x48, 0x00, 0x01, 0x01), second);
    }
}
