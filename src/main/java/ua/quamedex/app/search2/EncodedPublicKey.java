/*
 * Holds a public key split into two halves of equal length, the length taken from the parameter
 * set, and encodes it again behind a 4-byte id prefix. The constructor rejects any encoding that
 * is not exactly twice that length.
 */
package ua.quamedex.app.search2;

public final class EncodedPublicKey extends TypedHolder {
    public final PublicKeyVectors publicKey;

    public EncodedPublicKey(PublicKeyParameters params, byte[] publicKey) {
        super(false, params);
        ParamSet paramSet = params.params;
        int size;
        switch (paramSet.kind) {
        case 1:
            size = paramSet.size;
            break;
        case 2:
            size = paramSet.size;
            break;
        default:
            size = paramSet.size;
            break;
        }
        // For example, a size of 32 requires exactly 64 bytes; 63 or 65 bytes throw.
        if (publicKey.length != size * 2) {
            throw new IllegalArgumentException("public key encoding does not match parameters");
        }
        this.publicKey = new PublicKeyVectors(QrPayload.copyRange(0, publicKey, size), QrPayload.copyRange(size, publicKey, size * 2));
    }

    /**
     * The parameter id is written as 4 bytes by writeInt and then joined with the two stored
     * halves.
     */
    public final byte[] getEncoded() {
        int oid = ((PublicKeyParameters) main).id;
        byte[] oidBytes = new byte[4];
        AiAdvisorHelper.writeInt(oid, oidBytes, 0);
        PublicKeyVectors pk = publicKey;
        return QrPayload.concatThreeBytes(oidBytes, pk.first, pk.second);
    }
}
