/*
 * Reads a fixed-size response header: a 2-byte structure size that must equal 17, two skipped
 * bytes, a 4-byte count and a further 4-byte value. Writing produces zero bytes.
 */
package ua.quamedex.app.search2;

public final class SmbIoctlResponse extends SmbResponseBase {
    public int count;

    public SmbIoctlResponse(ProtocolContext protocolContext) {
        super(protocolContext);
    }

    @Override
    public final int readWireFormat(byte[] buffer, int offset) throws NodeException {
        int start = offset;
        if (AiAdvisorHelper.readInt2(buffer, start) != 17) {
            throw new NodeException("Expected structureSize = 17");
        }
        int pos = start + 2 + 2;
        this.count = AiAdvisorHelper.readInt4(buffer, pos);
        int next = pos + 4;
        AiAdvisorHelper.readInt4(buffer, next);
        // next sits 8 bytes in, and 8 more cover the second value and four further bytes, so 16
        // bytes are consumed.
        int end = next + 8;
        return end - start;
    }

    @Override
    public final int writeWireFormat(byte[] buffer, int offset) {
        return offset - offset;
    }
}
