/*
 * Decodes x86 CALL/JMP operands in a byte stream that may arrive in chunks. Each 0xE8 or 0xE9
 * opcode whose 4-byte operand has a high byte of 0x00 or 0xFF gets the current stream address
 * subtracted from that operand in place. The stream position and a three-bit mask of recent opcode
 * positions persist between filter calls, so chunks must be passed in stream order.
 */
package unnamed;

/**
 * Converts the absolute addresses of x86 CALL/JMP instructions back to relative ones.
 */
public final class BranchConverter implements ByteFilter {

  private static final boolean[] allowedMask = new boolean[] {
      true, true, true, false, true, false, false, false
  };

  private static final int[] maskToBitNumber = new int[] {
      0, 1, 2, 2, 3, 3, 3, 3
  };

  private static boolean isSignByte(byte b) {
    int value = b & 0xFF;
    return value == 0 || value == 0xFF;
  }

  private final boolean encoding;

  private int position;
  private int prevMask = 0;

  public BranchConverter(int startPosition) {
    encoding = false;
    position = startPosition + 5;
  }

  /**
   * Transforms a fragment of executable code.
   *
   * @param buffer Buffer to store data.
   * @param offset Fragment offset in buffer.
   * @param length Fragment length in buffer.
   * @return Size of the transformed fragment.
   */
  @Override
  public int filter(byte[] buffer, int offset, int length) {
    int prevPos = offset - 1;
    // The last four bytes are not scanned as opcodes, so an operand always fits in the buffer.
    // They are left out of the returned size.
    int end = offset + length - 5;
    int i = offset;

    for (; i <= end; ++i) {
      if ((buffer[i] & 0xFE) != 0xE8) {
        continue;
      }
      int distance = i - prevPos;

      if ((distance & ~3) != 0) {
        prevMask = 0;
      } else {
        prevMask = (prevMask << (distance - 1)) & 7;
        if (prevMask != 0
            && (!allowedMask[prevMask] || isSignByte(buffer[i + 4 - maskToBitNumber[prevMask]]))) {
          prevPos = i;
          prevMask = (prevMask << 1) | 1;
          continue;
        }
      }
      prevPos = i;

      if (!isSignByte(buffer[i + 4])) {
        prevMask = (prevMask << 1) | 1;
        continue;
      }
      int bytes = 0;
      bytes |= (buffer[i + 1] & 0xFF);
      bytes |= (buffer[i + 2] & 0xFF) << 8;
      bytes |= (buffer[i + 3] & 0xFF) << 16;
      bytes |= (buffer[i + 4] & 0xFF) << 24;

      // position + i - offset is the address just past this 5-byte instruction. With startPosition
      // 100 and i - offset of 10, an operand of 512 becomes 512 - 115 = 397.
      int address = bytes - (position + i - offset);
      if (prevMask != 0) {
        int src = maskToBitNumber[prevMask] << 3;
        while (isSignByte((byte) (address >>> (24 - src)))) {
          bytes = address ^ ((1 << (32 - src)) - 1);
          address = bytes - (position + i - offset);
        }
      }

      buffer[i + 1] = (byte) address;
      buffer[i + 2] = (byte) (address >>> 8);
      buffer[i + 3] = (byte) (address >>> 16);
      // Sign-extends bit 24 into the high byte: 0xFF when it is set, 0x00 when clear.
      buffer[i + 4] = (byte) ~(((address >>> 24) & 1) - 1);
      i += 4;
    }

    int distance = i - prevPos;
    prevMask = (distance & ~3) != 0 ? 0 : (prevMask << (distance - 1));

    int writeSize = i - offset;
    position += writeSize;

    return writeSize;
  }
}
