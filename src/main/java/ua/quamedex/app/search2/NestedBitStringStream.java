/*
 * Joins the contents of consecutive nested bit-string parts, read from the parser's input, into
 * one byte stream. The first read fetches and opens the first part. After that, each time a part's
 * stream ends, its pad-bit count is recorded and nextBitString fetches the next part. A nonzero
 * pad count from an earlier part makes fetching any later part fail, so only the final part may
 * carry padding. Once no part remains, currentStream is cleared while atStart is already false, so
 * every later read returns -1.
 */
package ua.quamedex.app.search2;

import java.io.IOException;
import java.io.InputStream;

public final class NestedBitStringStream extends InputStream {
    /**
     * Pad-bit count of the part most recently drained. nextBitString checks it before accepting a
     * further part.
     */
    public int padding = 0;
    public final InputSource2 parser;
    public BitStringPart currentObject = null;
    public InputStream currentStream;
    public boolean atStart = true;

    public NestedBitStringStream(InputSource2 parser) {
        this.parser = parser;
    }

    /**
     * Reads one tag byte. A negative read or a null parse result means no more parts and yields
     * null. Anything other than a BitStringPart is rejected with an IOException.
     */
    public final BitStringPart nextBitString() throws IOException {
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
        if (!(next instanceof BitStringPart)) {
            throw new IOException("unknown object encountered: " + next.getClass());
        }
        // A further part after a padded one is an error, so padding is allowed only on the last
        // part.
        if (this.padding == 0) {
            return (BitStringPart) next;
        }
        throw new IOException("only the last nested bitstring can have padding");
    }

    @Override
    public final int read() throws IOException {
        int read;
        // A null stream means either not started or already finished. atStart tells the two apart,
        // so a finished stream returns -1 without touching the parser again.
        if (this.currentStream == null) {
            if (this.atStart) {
                this.currentObject = nextBitString();
                if (this.currentObject != null) {
                    this.atStart = false;
                    this.currentStream = this.currentObject.open();
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }
        while (true) {
            read = this.currentStream.read();
            if (read >= 0) {
                break;
            }
            // The pad bits must be captured before currentObject is replaced, because
            // nextBitString checks them against the following part.
            this.padding = this.currentObject.getPadBits();
            this.currentObject = nextBitString();
            if (this.currentObject == null) {
                this.currentStream = null;
                return -1;
            }
            this.currentStream = this.currentObject.open();
        }
        return read;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int result = -1;
        if (this.currentStream == null) {
            if (this.atStart) {
                this.currentObject = nextBitString();
                if (this.currentObject != null) {
                    this.atStart = false;
                    this.currentStream = this.currentObject.open();
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }
        int total = 0;
        while (true) {
            // Keeps reading across part boundaries until the buffer is full, so one call can span
            // several parts.
            int read = this.currentStream.read(buffer, offset + total, length - total);
            if (read >= 0) {
                total += read;
                if (total == length) {
                    return total;
                }
            } else {
                this.padding = this.currentObject.getPadBits();
                this.currentObject = nextBitString();
                if (this.currentObject != null) {
                    this.currentStream = this.currentObject.open();
                } else {
                    this.currentStream = null;
                    // When the parts run out, the bytes already copied are returned, and -1 comes
                    // only if this call copied nothing. Example: length 10, one part supplies 4
                    // bytes and no more parts follow, so the call returns 4.
                    if (total >= 1) {
                        result = total;
                    }
                    return result;
                }
            }
        }
    }
}
