/*
 * Pairs an object identifier with optional parameters and converts between that pair and a one- or
 * two-element sequence. getInstance reads the pair from a sequence. toPrimitive writes it back
 * with the identifier first and the parameters only when they are non-null, so absent parameters
 * come back as a one-element sequence.
 */
package ua.quamedex.app.search2;

public final class AlgorithmIdentifier
    extends EncodableObject
{
    public ObjectIdentifier algorithm;
    public Encodable parameters;

    /**
     * Returns the argument itself when it is already an AlgorithmIdentifier and null for null;
     * anything else is read as a sequence, and a size other than one or two raises
     * IllegalArgumentException.
     */
    public static AlgorithmIdentifier getInstance(
        Object  obj)
    {
        if (obj instanceof AlgorithmIdentifier)
        {
            return (AlgorithmIdentifier)obj;
        }
        else if (obj != null)
        {
            SequenceValue seq = SequenceValue.getInstance(obj);
            AlgorithmIdentifier id = new AlgorithmIdentifier();

            if (seq.size() < 1 || seq.size() > 2)
            {
                throw new IllegalArgumentException("Bad sequence size: "
                        + seq.size());
            }

            Encodable first = seq.getObjectAt(0);
            ObjectIdentifier oid;
            // A first element that is not already an ObjectIdentifier gets one more chance through
            // its primitive form; anything else is rejected, with its class name in the message.
            if (first != null && !(first instanceof ObjectIdentifier))
            {
                PrimitiveValue primitive = first.toPrimitive();
                if (!(primitive instanceof ObjectIdentifier))
                {
                    throw new IllegalArgumentException("illegal object in getInstance: ".concat(first.getClass().getName()));
                }
                oid = (ObjectIdentifier)primitive;
            }
            else
            {
                oid = (ObjectIdentifier)first;
            }
            id.algorithm = oid;

            // A one-element sequence leaves parameters null, which toPrimitive later treats as
            // absent.
            if (seq.size() == 2)
            {
                id.parameters = seq.getObjectAt(1);
            }
            else
            {
                id.parameters = null;
            }

            return id;
        }

        return null;
    }

    public AlgorithmIdentifier(
        ObjectIdentifier   algorithm)
    {
        this.algorithm = algorithm;
    }

    public AlgorithmIdentifier(
        ObjectIdentifier  algorithm,
        EncodableObject params)
    {
        this.algorithm = algorithm;
        this.parameters = params;
    }

    public AlgorithmIdentifier()
    {
    }

    /**
     * Produce the sequence form of this identifier.
     *
     * <pre>
     *  AlgorithmIdentifier ::= SEQUENCE {
     *    algorithm   OBJECT IDENTIFIER,
     *    parameters  ANY OPTIONAL
     *  }
     *
     * </pre>
     */
    @Override
    public final PrimitiveValue toPrimitive()
    {
        EncodableVector v = new EncodableVector(2);

        v.add(algorithm);

        if (parameters != null)
        {
            v.add(parameters);
        }

        DefiniteLengthSequence seq = new DefiniteLengthSequence(v, false);
        seq.contentsLength = -1;
        return seq;
    }
}
