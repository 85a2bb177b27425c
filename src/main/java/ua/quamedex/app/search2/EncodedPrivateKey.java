/*
 * Holds a PublicKeyParameters backend, passed to the superclass, plus two pairs of byte arrays,
 * and packs them into one flat buffer. getEncoded writes the backend id as four bytes with
 * AiAdvisorHelper.writeIntLittleEndian, then appends the four arrays in order with no length
 * prefixes.
 */
package ua.quamedex.app.search2;

public final class EncodedPrivateKey extends TypedHolder {
    public final PublicKeyVectors firstPair;
    public final PublicKeyVectors secondPair;

    public EncodedPrivateKey(PublicKeyParameters backend, byte[] firstXEnc, byte[] firstYEnc, byte[] secondXEnc, byte[] secondYEnc) {
        super(true, backend);
        this.firstPair = new PublicKeyVectors(firstXEnc, firstYEnc);
        this.secondPair = new PublicKeyVectors(secondXEnc, secondYEnc);
    }

    public byte[] getEncoded() {
        // The cast assumes the superclass payload holds the PublicKeyParameters given to the
        // constructor.
        int keyId = ((PublicKeyParameters) this.payload).id;
        byte[] idEnc = new byte[4];
        AiAdvisorHelper.writeIntLittleEndian(keyId, idEnc, 0);
        byte[] firstXEnc = this.firstPair.first;
        byte[] firstYEnc = this.firstPair.second;
        byte[] secondXEnc = this.secondPair.first;
        byte[] secondYEnc = this.secondPair.second;
        // This order fixes the layout. For example, a 4-byte id plus four 32-byte arrays packs
        // into 132 bytes, and a reader must already know each part's size to split them.
        byte[][] parts = new byte[][]{idEnc, firstXEnc, firstYEnc, secondXEnc, secondYEnc};
        int totalLength = 0;
        for (int i = 0; i != 5; ++i) {
            totalLength += parts[i].length;
        }
        byte[] packed = new byte[totalLength];
        int offset = 0;
        for (int i = 0; i != 5; ++i) {
            System.arraycopy(parts[i], 0, packed, offset, parts[i].length);
            offset += parts[i].length;
        }
        return packed;
    }
}
