/*
 * Builds a transaction request whose body and trailer are both empty and whose header is a short
 * field layout written into a caller's buffer. The read methods return 0 to report that no bytes
 * were consumed.
 */
package ua.quamedex.app.search2;

import java.io.UnsupportedEncodingException;

public final class NetShareEnumRequest extends TransactionRequest {

    public NetShareEnumRequest(ProtocolContext ctx, byte cmdCode, byte paramSetID) {
        super(ctx, cmdCode, paramSetID);
    }

    @Override
    public final int readBody(byte[] dst, int offset) {
        return 0;
    }

    @Override
    public final int readTrailer(byte[] dst, int offset) {
        return 0;
    }

    @Override
    public final int writeHeader(byte[] buffer) {
        byte[] compNameBytes;
        int len = 0;
        try {
            // Any later step that changes len shifts both trailing shorts, because they are placed
            // right after the name bytes.
            compNameBytes = "".getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            // A failed encoding returns 0, meaning nothing was written.
            return  len;
        }

        AiAdvisorHelper.writeShort(len, 0x00L, buffer);
        len += 2;

        System.arraycopy(compNameBytes, 0, buffer, len, compNameBytes.length);
        len += compNameBytes.length;

        // For a name of n bytes, the value 1 goes at 2+n and maxDataCount at 4+n, and the method
        // returns 6+n.
        AiAdvisorHelper.writeShort(len, 0x01L, buffer);

        AiAdvisorHelper.writeShort(len + 2, maxDataCount, buffer);
        len += 4;

        return  len;
    }

    public final String toString() {
        return new String(DiagnosticLog.appendAndBuild((new StringBuilder()).append("NetShareEnum["), super.toString(), "]"));
    }
}
