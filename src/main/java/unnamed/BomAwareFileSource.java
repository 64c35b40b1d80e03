package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

final class BomAwareFileSource extends FileSource {
  BomAwareFileSource(final File file,
      final String canonicalName) {
    super(file, canonicalName, null);
  }

  @Override
  public final InputStream openStream() {
    final InputStream stream = super.openStream();
    // Recognises UTF-8, UTF-16 and UTF-32 byte order marks in either byte order.
    final BOMInputStream in = new BOMInputStream(stream, ByteOrderMark.UTF_8,
        ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_32LE,
        ByteOrderMark.UTF_32BE);

    try {
      // getBOM reads ahead to detect the mark, which is why it can throw IOException.
      final boolean hasBOM = in.getBOM() != null;
      if (hasBOM) {
        System.err.println(new StringBuilder("removing BOM ")
            .append(in.getBOM()).toString());
      }
      return in;
    } catch (final IOException e) {
      // If detection fails, the first stream is closed and a fresh raw stream is opened instead,
      // so a mark would not be removed.
      IOUtils.closeQuietly(in);
      return super.openStream();
    }
  }
}
