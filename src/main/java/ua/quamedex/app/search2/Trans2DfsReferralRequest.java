/*
 * A Trans2 request for a DFS referral on a domain or path name, with a 4096-byte maximum buffer
 * size.
 */
package ua.quamedex.app.search2;

public final class Trans2DfsReferralRequest extends Trans2Request {
    public final PendingKey pathName;

    public Trans2DfsReferralRequest(String domainName, ProtocolContext server) {
        super(server, (byte) 50, (byte) 16);
        this.pathName = new PendingKey(1, domainName);
        this.flags = 0;
        this.reserved = 0;
        this.maxBufferSize = 4096;
    }

    @Override
    public final int readParameters(byte[] buf, int bufferIndex) {
        return 0;
    }

    @Override
    public final int encodeFilename(byte[] dst) {
        // The filename bytes come from pathName, written at offset 0; the return value is the
        // count written.
        return this.pathName.writeTo(dst, 0);
    }

    @Override
    public final int writeDataCount(byte[] dst, int dstIndex) {
        // The command byte plus one zero byte, so two bytes are always written.
        dst[dstIndex] = this.command;
        dst[dstIndex + 1] = 0;
        return 2;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Trans2GetDfsReferral[").append(super.toString());
        sb.append(",maxReferralLevel=0x3,filename=");
        // The text shows the inherited fileName field, not pathName.
        return new String(DiagnosticLog.appendValue(sb, this.fileName, "]"));
    }
}
