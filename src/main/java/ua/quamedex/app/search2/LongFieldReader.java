/*
 * Reads a single 4-byte integer from a buffer into a long field. Every other codec method reads or
 * writes nothing and reports zero bytes.
 */
package ua.quamedex.app.search2;

public final class LongFieldReader extends BaseCodec {

    // Значение, прочитанное из 4 байт буфера.
    public long value;

    public LongFieldReader(ProtocolContext ctx) { super(ctx); }

    @Override
    public final int readParameters(byte[] readback, int offset) { return 0; }

    @Override
    public final int readBytes(byte[] readback, int offset) {
        int start = offset;
        value = ByteUtil.readInt32(readback, offset);
        offset += 4;
        // Always reports 4 consumed bytes, whatever the offset.
        return offset - start;
    }

    @Override
    public final int writeParameters(byte[] out, int offset) { return 0; }

    @Override
    public final int writeBytes(byte[] out, int offset) { return 0; }
}
