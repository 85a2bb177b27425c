/*
 * Adapts an InputSource2 to BitStringPart through a NestedBitStringStream, either handing that
 * stream to the caller or reading it fully into a ConstructedBitString together with the stream's
 * padding.
 */
package ua.quamedex.app.search2;

import java.io.IOException;
import java.io.InputStream;

public final class RawDataSource implements BitStringPart {
    public final InputSource2 source;
    public NestedBitStringStream openedStream;

    public RawDataSource(InputSource2 s) {
        source = s;
    }

    public static ConstructedBitString readAll(InputSource2 in)
            throws IOException {
        NestedBitStringStream nst = new NestedBitStringStream(in);
        byte[] data = TzDiagnosticsUtil.readAllBytes(nst);
        return new ConstructedBitString(data, nst.padding);
    }

    @Override
    public final int length() {
        // Reads padding from the last stream openStream made, so openStream must run first; before
        // that openedStream is null and this throws.
        return this.openedStream.padding;
    }

    @Override
    public final InputStream openStream() {
        this.openedStream = new NestedBitStringStream(source);
        return openedStream;
    }

    @Override
    public final ByteResult readBytes()
            throws IOException {
        return readAll(source);
    }

    @Override
    public final ByteResult readBytesUnchecked() {
        try {
            return readAll(source);
        } catch (IOException e) {
            // Turns the checked IOException into an unchecked ConversionException that keeps the
            // cause.
            throw new ConversionException(e,
                "IOException converting stream to byte array: " + e.getMessage());
        }
    }
}
