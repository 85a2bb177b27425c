/*
 * Decodes a response that carries only a count; every write method emits nothing.
 */
package ua.quamedex.app.search2;

public final class SmbWriteResponse extends BaseCodec {
    public long count;

    @Override
    public final int writeParameters(byte[] buf, int offset) {
        return 0;
    }

    @Override
    public final int writeData(byte[] buf, int offset) {
        return 0;
    }

    @Override
    public final int readCount(byte[] buf, int offset) {
        // Masking keeps the low 16 bits as unsigned, so a stored 0xFFFF reads as 65535, and 8
        // bytes are reported as consumed.
        this.count = AiAdvisorHelper.readShort(buf, offset) & 0xffffL;
        return 8;
    }

    @Override
    public final String toString() {
        return new String("SmbComWriteResponse[" + super.toString() + ",count=" + this.count + "]");
    }

    @Override
    public final int writeBody(byte[] buf, int bufferIndex) {
        return 0;
    }

    public SmbWriteResponse(ProtocolContext server) {
        super(server);
    }
}
