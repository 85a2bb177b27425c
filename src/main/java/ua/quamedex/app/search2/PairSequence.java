/*
 * Pairs an algorithm identifier with octet-string content and encodes them as a two-element
 * sequence. An instance can be built from an identifier plus raw bytes or another node's encoding,
 * or parsed back from an existing object, and toPrimitive emits algorithm first, then content.
 */
package ua.quamedex.app.search2;

import java.io.IOException;
import java.util.Enumeration;

public final class PairSequence extends Asn1Node {
    public AlgorithmIdentifier algorithm;
    public OctetHolder content;

    public PairSequence(AlgorithmIdentifier algorithm, Asn1Node node) throws IOException {
        // Stores the node's primitive encoding as bytes, so the nested node is kept in encoded
        // form rather than as an object.
        this.content = new DefiniteOctets(node.toPrimitive().getEncoded(), 0);
        this.algorithm = algorithm;
    }

    /**
     * Returns the argument itself if it is already a PairSequence, and null for null. Otherwise it
     * parses the argument as a sequence that must have exactly two elements, algorithm then
     * content; any other size throws IllegalArgumentException.
     */
    public static PairSequence fromObject(Object object) {
        if (object instanceof PairSequence) {
            return (PairSequence) object;
        }
        if (object != null) {
            SequenceView sequence = SequenceView.parse(object);
            PairSequence pairSequence = new PairSequence();
            if (sequence.size() == 2) {
                Enumeration<?> parts = sequence.elements();
                pairSequence.algorithm = AlgorithmIdentifier.getInstance(parts.nextElement());
                pairSequence.content = OctetHolder.parse(parts.nextElement());
                return pairSequence;
            }
            throw new IllegalArgumentException("Bad sequence size: " + sequence.size());
        }
        return null;
    }

    public PairSequence() {
    }

    public PairSequence(AlgorithmIdentifier algorithm, byte[] bytes) {
        this.content = new DefiniteOctets(bytes, 0);
        this.algorithm = algorithm;
    }

    @Override
    public final ByteResult toPrimitive() {
        VectorBuilder builder = new VectorBuilder(2);
        builder.add(this.algorithm);
        builder.add(this.content);
        DerSequenceOut seq = new DerSequenceOut(builder, false);
        seq.lengthOverride = -1;
        return seq;
    }

    /**
     * Re-reads the stored content bytes and converts them to a ByteResult.
     */
    public final ByteResult getOctets() throws IOException {
        return ByteResult.fromBytes(this.content.readBytes());
    }
}
