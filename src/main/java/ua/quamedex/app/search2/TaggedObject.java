/*
 * Turns raw bytes from an InputSource2 into a primitive object whose kind depends on mode: 0
 * sequence, 1 set, 2 sequence parser, 3 implicit, and any other value explicit. toPrimitive
 * reports read failures as IOException. toPrimitiveOrThrow converts them into unchecked
 * exceptions, so it can be called without handling checked ones.
 */
package ua.quamedex.app.search2;

import java.io.IOException;

public final class TaggedObject implements Asn1Object, Asn1Convertible {
    public final int mode;
    public InputSource2 source;

    /**
     * Leaves source null, so either conversion method throws NullPointerException until source is
     * assigned.
     */
    public TaggedObject(int mode) {
        this.mode = mode;
    }

    /**
     * Always selects mode 2, the sequence-parser path.
     */
    public TaggedObject(InputSource2 source) {
        this(2);
        this.source = source;
    }

    /**
     * Wraps the raw bytes in a DerSequenceOut and a SequenceParser. An IllegalArgumentException
     * during construction becomes a ParseFailure with the same message and cause.
     */
    public static SequenceParser parseSequence(InputSource2 source) throws IOException {
        try {
            DerSequenceOut sequence = new DerSequenceOut(source.readRaw(), 1);
            sequence.lengthOverride = -1;
            return new SequenceParser(sequence);
        } catch (IllegalArgumentException e) {
            throw new ParseFailure(e.getMessage(), e);
        }
    }

    @Override
    public final ByteResult toPrimitive() throws IOException {
        switch (this.mode) {
            case 0:
                return new EncodedSequence(this.source.readRaw());
            case 1:
                return new EncodedSet(this.source.readRaw());
            case 2:
                return parseSequence(this.source);
            case 3:
                return PrimitiveFactory.implicitOf(this.source.readRaw());
            default:
                return PrimitiveFactory.explicitOf(this.source.readRaw());
        }
    }

    @Override
    public final ByteResult toPrimitiveOrThrow() {
        switch (this.mode) {
            case 0:
                try {
                    return new EncodedSequence(this.source.readRaw());
                } catch (IOException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            case 1:
                try {
                    return new EncodedSet(this.source.readRaw());
                } catch (IOException e) {
                    throw new ConversionException(e, e.getMessage());
                }
            case 2:
                try {
                    return parseSequence(this.source);
                } catch (IOException e) {
                    throw new ConversionException(e, "unable to get DER object");
                } catch (IllegalArgumentException e) {
                    throw new ConversionException(e, "unable to get DER object");
                }
            case 3:
                try {
                    return toPrimitive();
                } catch (IOException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            default:
                try {
                    return toPrimitive();
                } catch (IOException e) {
                    throw new ConversionException(e, e.getMessage());
                }
        }
    }
}
