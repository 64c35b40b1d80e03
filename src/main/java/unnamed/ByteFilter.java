package unnamed;

/**
 * Provides an interface for transforming data in byte array.
 */
public interface ByteFilter {

  /**
   * Transforms a fragment of data in byte array.
   *
   * @param buffer Buffer to store data.
   * @param offset Fragment offset in buffer.
   * @param length Fragment length in buffer.
   * @return Size of the transformed fragment.
   */
  int filter(byte[] buffer, int offset, int length);
}
