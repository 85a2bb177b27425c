/*
 * Holds either a parsed access-control list or a checked public key in its one data field, and
 * type decides how toString renders it. parse walks a binary descriptor header, follows its owner,
 * group and DACL offsets, and fills data with one Ace per DACL entry. The Params constructor sets
 * type 3 and stores the key parts only after every check passes.
 */
package ua.quamedex.app.search2;

/**
 * Kept out of the build (pom "stays out"): SecurityDescriptor's roles that nothing live uses, moved
 * here: type 2, the SMB security descriptor parser (Listener.parse, with its Ace,
 * SubDescriptor and ProtocolException types), and type 3, the public-key holder (Params). Their
 * class line was "public final class SecurityDescriptor implements SetupCallback, Listener".
 */
final class SecurityDescriptorAcl {
    /**
     * Reads 32-bit offsets, relative to offset, for the owner at +4, the group at +8 and the DACL
     * at +16; the values at +2 and +12 are read but not kept. DACL entries start 8 bytes in, after
     * the count at +4, and a count above 4096 throws ProtocolException. Each Ace.parse returns its
     * own length, which moves pos along. The result is the byte span from offset to the end of the
     * last entry, or 0 with data null when the DACL offset is 0.
     */
    @Override
    public int parse(int offset, byte[] buffer, int length) throws ProtocolException {
        BinaryCodec.readShort(buffer, offset + 2);
        int ownerOffset = BinaryCodec.readInt(buffer, offset + 4);
        int groupOffset = BinaryCodec.readInt(buffer, offset + 8);
        BinaryCodec.readInt(buffer, offset + 12);
        int daclOffset = BinaryCodec.readInt(buffer, offset + 16);
        if (ownerOffset > 0) {
            new SubDescriptor(buffer, offset + ownerOffset);
        }
        if (groupOffset > 0) {
            new SubDescriptor(buffer, offset + groupOffset);
        }
        int pos = offset + daclOffset;
        if (daclOffset > 0) {
            BinaryCodec.readShort(buffer, pos + 2);
            int aceCount = BinaryCodec.readInt(buffer, pos + 4);
            pos += 8;
            if (aceCount > 4096) {
                throw new ProtocolException("Invalid SecurityDescriptor");
            }
            this.data = new Ace[aceCount];
            for (int i = 0; i < ((Ace[]) this.data).length; i++) {
                Ace[] aces = (Ace[]) this.data;
                Ace ace = new Ace();
                aces[i] = ace;
                pos += ace.parse(pos, buffer, length - pos);
            }
        } else {
            this.data = null;
        }
        return pos - offset;
    }

    /**
     * For type 2 the output is a header line followed by one line per entry, or NULL when no DACL
     * was parsed.
     */
    @Override
    public String toString() {
        switch (this.type) {
            case 2:
                if (this.data == null) {
                    return "SecurityDescriptor:\nNULL";
                }
                String text = "SecurityDescriptor:\n";
                for (int i = 0; i < ((Ace[]) this.data).length; i++) {
                    text = text + ((Ace[]) this.data)[i].toString() + "\n";
                }
                return text;
            default:
                return super.toString();
        }
    }

    /**
     * Null checks run before the size checks, so a null part throws NullPointerException even when
     * the count is also wrong. The count must equal params.count and each part must be exactly
     * params.keyLength bytes.
     */
    public SecurityDescriptor(Params params, byte[][] publicKey) {
        this.type = 3;
        if (params == null) {
            throw new NullPointerException("params == null");
        }
        for (int i = 0; i < publicKey.length; i++) {
            if (publicKey[i] == null) {
                throw new NullPointerException("publicKey byte array == null");
            }
        }
        if (publicKey.length != params.count) {
            throw new IllegalArgumentException("wrong publicKey size");
        }
        for (int j = 0; j < publicKey.length; j++) {
            if (publicKey[j].length != params.keyLength) {
                throw new IllegalArgumentException("wrong publicKey format");
            }
        }
        this.data = TzDiagnosticsUtil.deepCopy(publicKey);
    }
}
