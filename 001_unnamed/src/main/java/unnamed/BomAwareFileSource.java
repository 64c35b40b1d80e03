package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

final class BomAwareFileSource extends FileSource {
  BomAwareFileSource(final File file,
      final String canonicalName) {
    super(file, canonicalName, null);
  }

  @Override
  public final InputStream openStream() {
    final InputStream stream = super.openStream();
    // Recognises UTF-8, UTF-16 and UTF-32 byte order marks in either byte order.
    final BomStrippingStream in = new BomStrippingStream(stream, ByteOrderMarks.UTF_8,
        ByteOrderMarks.UTF_16LE, ByteOrderMarks.UTF_16BE, ByteOrderMarks.UTF_32LE,
        ByteOrderMarks.UTF_32BE);

    try {
      // getMark reads ahead to detect the mark, which is why it can throw IOException.
      final boolean hasBOM = in.getMark() != null;
      if (hasBOM) {
        System.err.println(new StringBuilder("removing BOM ")
            .append(in.getMark()).toString());
      }
      return in;
    } catch (final IOException e) {
      // If detection fails, a fresh raw stream is opened instead, so a mark would not be removed.
      return super.openStream();
    }
  }
}
