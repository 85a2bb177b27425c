/*
 * Builds an SMB request whose body is a 56-byte header of fields at fixed offsets, optionally
 * followed by a sub-record. createResponse returns the matching SmbExtendedResponse. The
 * constructors pick signature, data and dataLength. One uses a caller signature, with dataLength
 * set to the session buffer size rounded down to a multiple of 8. The other uses a fixed
 * signature, with dataLength taken from initialData's length.
 */
package ua.quamedex.app.search2;

public final class SmbExtendedRequest extends SmbRequestBase implements SmbMessage {
    public final int signature;
    public byte[] data;
    public int dataLength;
    public int flags;
    public final byte[] initialData;
    public Encodable subRecord;

    public SmbExtendedRequest(ProtocolContext session, int signature) {
        // Uses TzDiagnosticsUtil.fullMaskBlock as the 16 bytes copied into the header.
        this(signature, session, TzDiagnosticsUtil.fullMaskBlock);
    }

    @Override
    public final void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public final int size() {
        Encodable encodable = this.subRecord;
        // For example, a sub-record of size 40 gives alignedSize(160, 0); without one it is
        // alignedSize(120, 0).
        return SmbAlignment.alignedSize(encodable != null ? encodable.size() + 120 : 120, 0);
    }

    @Override
    public final int readBody(byte[] buf, int bufferIndex) {
        return 0;
    }

    @Override
    public final int writeBody(byte[] buf, int bufferIndex) {
        AiAdvisorHelper.writeLong(bufferIndex, 57L, buf);
        AiAdvisorHelper.writeInt(bufferIndex + 4, this.signature, buf);
        // data must hold at least 16 bytes, or arraycopy throws.
        System.arraycopy(this.data, 0, buf, bufferIndex + 8, 16);
        int subRecordOffsetLocation = bufferIndex + 24;
        int subRecordLengthLocation = bufferIndex + 28;
        AiAdvisorHelper.writeInt(bufferIndex + 32, 0, buf);
        int reserved1Location = bufferIndex + 36;
        int reserved2Location = bufferIndex + 40;
        AiAdvisorHelper.writeInt(bufferIndex + 44, this.dataLength, buf);
        AiAdvisorHelper.writeInt(bufferIndex + 48, this.flags, buf);
        int inPtr = bufferIndex + 56;
        if (this.subRecord != null) {
            // The offset is relative to baseOffset; with bufferIndex 64 and baseOffset 0 it is
            // 120.
            AiAdvisorHelper.writeInt(subRecordOffsetLocation, inPtr - this.baseOffset, buf);
            int subRecordLength = this.subRecord.writeTo(buf, inPtr);
            AiAdvisorHelper.writeInt(subRecordLengthLocation, subRecordLength, buf);
            inPtr += subRecordLength;
        } else {
            AiAdvisorHelper.writeInt(subRecordOffsetLocation, 0L, buf);
            AiAdvisorHelper.writeInt(subRecordLengthLocation, 0L, buf);
        }
        AiAdvisorHelper.writeInt(reserved1Location, 0L, buf);
        AiAdvisorHelper.writeInt(reserved2Location, 0L, buf);
        // Returns 56 plus the sub-record's written length.
        return inPtr - bufferIndex;
    }

    @Override
    public final ResponseBlock createResponse(SmbServer server) {
        return new SmbExtendedResponse(this.signature, server.getSession(), this.initialData);
    }

    public SmbExtendedRequest(int signature, ProtocolContext session, byte[] data) {
        super(session, 11);
        this.initialData = null;
        this.signature = signature;
        this.data = data;
        // Masking with -8 clears the low three bits, so a buffer size of 4100 gives 4096.
        this.dataLength = ((ServerSession) session).bufferSize & (-8);
    }

    public SmbExtendedRequest(ProtocolContext session, byte[] data, byte[] initialData) {
        super(session, 11);
        this.signature = 1163287;
        this.data = data;
        this.initialData = initialData;
        // initialData must be non-null here, since its length is read.
        this.dataLength = initialData.length;
    }
}
