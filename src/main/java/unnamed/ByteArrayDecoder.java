/*
 * Decodes the held bytes with a named charset; an unknown charset name becomes an
 * IllegalStateException that keeps only the original message.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class ByteArrayDecoder {
    public final byte[] bytes;

    public ByteArrayDecoder(final byte[] bytes) {
        this.bytes = bytes;
    }

    public final String decode(String encoding) {
        try {
            return new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
