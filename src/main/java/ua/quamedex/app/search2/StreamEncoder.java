/*
 * Encoder over a ByteArrayOutputStream that writes each value's encoding into itself, in array
 * order.
 */
package ua.quamedex.app.search2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class StreamEncoder extends BaseEncoder {
    @Override
    public final StreamEncoder self() {
        return this;
    }

    @Override
    public final void encodeEach(Asn1Object[] values) throws IOException {
        for (Asn1Object value : values) {
            // Each object is converted to its primitive form before its encoding is written.
            value.toPrimitive().getEncoding().writeTo(this, true);
        }
    }

    @Override
    public final void encodeEachValue(ByteResult[] values) throws IOException {
        for (ByteResult result : values) {
            result.getEncoding().writeTo(this, true);
        }
    }

    @Override
    public final void encodeValue(ByteResult t) throws IOException {
        t.getEncoding().writeTo(this, true);
    }

    public StreamEncoder(ByteArrayOutputStream out) {
        super(out);
    }
}
