package ua.quamedex.app.search2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream whose content ends at a {@code 00 00} pair. Two bytes are always read ahead
 * and kept in {@link #firstByte}/{@link #secondByte}, so the end marker is seen before it would
 * be handed to the caller; the end check is only made while {@link #checkPending} is set.
 */
public final class LeadingZeroSkipStream extends WrappedInputStream {
    public boolean finished = false;
    public boolean checkPending = true;
    public int firstByte;
    public int secondByte;

    public LeadingZeroSkipStream(final InputStream data, final int limit) throws IOException {
        super(data, limit);
        firstByte = data.read();
        secondByte = data.read();
        // Fewer than two bytes cannot hold the end marker, so this is EOF.
        if (secondByte < 0) {
            throw new EOFException();
        }

        checkEnd();
    }

    /** Marks the stream finished once the look-ahead holds the 00 00 pair; reports whether it is finished. */
    public final boolean checkEnd() {
        if (!finished && checkPending && firstByte == 0 && secondByte == 0) {
            finished = true;
            this.release();
        }
        return finished;
    }

    @Override
    public int read() throws IOException {
        if (checkEnd()) {
            return -1;
        }
        // The underlying stream ending before the 00 00 marker is an error, not a normal end.
        final int next = this.inner.read();
        if (next < 0) {
            throw new EOFException();
        }
        final int result = firstByte;
        firstByte = secondByte;
        secondByte = next;
        return result;

    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        // The bulk path never checks for the end marker, so it is used only when checkPending is
        // clear. It needs len of at least 3 to fit the two look-ahead bytes plus one new byte.
        if (checkPending || len < 3) {
            return super.read(b, off, len);
        }
        if (finished) {
            return -1;
        }
        // With len 10, up to 8 new bytes land at off+2 and the look-ahead fills off and off+1. Two
        // more bytes then refill the look-ahead, and read + 2 is returned.
        final int read = this.inner.read(b, off + 2, len - 2);
        if (read < 0) {
            throw new EOFException();
        }
        b[off] = (byte) firstByte;
        b[off + 1] = (byte) secondByte;
        firstByte = this.inner.read();
        secondByte = this.inner.read();
        if (secondByte < 0) {
            throw new EOFException();
        }
        return read + 2;

    }
}
