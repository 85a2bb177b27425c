/*
 * Concatenates the contents of consecutive nested octet-string parts, read from the parser, into
 * one byte stream. The first read fetches and opens the first part. Each time a part's stream
 * ends, nextOctetString fetches and opens the next, until no tag remains or the parser returns
 * null. No padding is tracked. After the last part, currentStream is null and atStart is false, so
 * later reads return -1.
 */
package ua.quamedex.app.search2;

import java.io.IOException;
import java.io.InputStream;

public final class NestedOctetStringStream extends InputStream {
    public final InputSource2 parser;
    public InputStream currentStream;
    public boolean atStart = true;

    public NestedOctetStringStream(InputSource2 parser) {
        this.parser = parser;
    }

    /**
     * Reads a tag byte and parses the object that follows. End of input or a null parse yields
     * null, and anything but a ContentStream is an IOException.
     */
    public final ContentStream nextOctetString() throws IOException {
        int tag = ((ParserInputStream) parser.input).read();
        Asn1Object next;
        if (tag < 0) {
            next = null;
        } else {
            next = parser.parseObject(tag);
        }
        if (next == null) {
            return null;
        }
        if (next instanceof ContentStream) {
            return (ContentStream) next;
        }
        throw new IOException("unknown object encountered: " + next.getClass());
    }

    @Override
    public final int read() throws IOException {
        int read;
        // A null stream is either the untouched start or the finished end, and atStart
        // distinguishes them.
        if (this.currentStream == null) {
            if (this.atStart) {
                ContentStream first = nextOctetString();
                if (first != null) {
                    this.atStart = false;
                    this.currentStream = first.open();
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }
        // Empty parts are skipped: a part that ends immediately just moves the loop on to the next
        // one.
        do {
            read = this.currentStream.read();
            if (read >= 0) {
                break;
            }
            ContentStream next = nextOctetString();
            if (next == null) {
                this.currentStream = null;
                return -1;
            }
            this.currentStream = next.open();
        } while (read < 0);
        return read;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int result = -1;
        if (this.currentStream == null) {
            if (this.atStart) {
                ContentStream first = nextOctetString();
                if (first == null) {
                    return -1;
                }
                this.atStart = false;
                this.currentStream = first.open();
            } else {
                return -1;
            }
        }
        int total = 0;
        while (true) {
            // Fills the buffer across part boundaries and returns only when it is full or the
            // parts run out.
            int read = this.currentStream.read(buffer, offset + total, length - total);
            if (read >= 0) {
                total += read;
                if (total == length) {
                    return total;
                }
            } else {
                ContentStream next = nextOctetString();
                if (next == null) {
                    this.currentStream = null;
                    // A partial fill returns its count. -1 is returned only if nothing was copied
                    // in this call.
                    if (total >= 1) {
                        result = total;
                    }
                    return result;
                }
                this.currentStream = next.open();
            }
        }
    }
}
