/*
 * Stores one payload object of varying type and passes a flag to BaseHolder. Its accessors cast
 * the payload, so each one throws ClassCastException when the payload is of another type, and
 * returns null when the payload is null.
 */
package ua.quamedex.app.search2;

import java.util.Objects;

public abstract class TypedHolder extends BaseHolder {

    public final Object payload;

    public TypedHolder(HqcParameters params) {
        // This constructor always passes true as the superclass flag.
        super(true);
        this.payload = params;
    }

    public TypedHolder(boolean flag, Object payload) {
        super(flag);
        this.payload = payload;
    }

    public TypedHolder(boolean flag, PlayerRef ref) {
        super(flag);
        this.payload = ref;
        // A null ref throws NullPointerException here, so construction fails even though the field
        // was already assigned.
        Objects.requireNonNull(ref);
    }

    // Типизированные доступы к payload.
    public Container asContainer()   { return (Container)   payload; }
    public Envelope asEnvelope() { return (Envelope) payload; }
    public ViewRef asViewRef()     { return (ViewRef)     payload; }
    public HqcParameters asHqcParameters()   { return (HqcParameters)   payload; }
    public SessionRef asSessionRef()  { return (SessionRef)  payload; }
    public KeyPairHeader asKeyPairHeader()    { return (KeyPairHeader)    payload; }
    public PlayerRef asPlayerRef()    { return (PlayerRef)    payload; }
    public StateFlag asStateFlag()     { return (StateFlag)     payload; }
}
