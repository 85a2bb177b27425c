/*
 * A key factory for six algorithm OIDs, which are handed to the base class. It builds private keys
 * from encoded PKCS#8 specs and public keys from decoded public-key specs, naming the algorithm
 * from the decoded OID. engineGetKeySpec turns this factory's own key types back into PKCS#8 or
 * X.509 encoded specs. engineTranslateKey accepts only those two types and returns them unchanged.
 */
package ua.quamedex.app.search2;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;

public final class PkcsKeyFactory extends KeyFactoryBase {
    /**
     * Filled once in the static block and passed to the base constructor by every instance.
     */
    public static final HashSet supportedOids;

    static {
        supportedOids = new HashSet();
        supportedOids.add(OidConstants.keyOid1);
        supportedOids.add(OidConstants.keyOid2);
        supportedOids.add(OidConstants.keyOid3);
        supportedOids.add(OidConstants.keyOid4);
        supportedOids.add(OidConstants.keyOid5);
        supportedOids.add(OidConstants.keyOid6);
    }

    public PkcsKeyFactory() {
        super(supportedOids);
    }

    @Override
    public final PrivateKey generatePrivate(EncodedPrivateKeySpec keySpec) throws IOException {
        PkcsPrivateKey key = new PkcsPrivateKey();
        // The raw spec bytes are kept alongside the decoded info.
        key.encoded = keySpec.encodedKey;
        PrivateKeyInfo keyInfo = (PrivateKeyInfo) AiAdvisorHelper.decodePrivateKeyInfo(keySpec);
        key.keyInfo = keyInfo;
        key.algorithm = OidNames.nameOf(((KeyParameterSet) keyInfo.algorithm).oid);
        return key;
    }

    @Override
    public final PublicKey generatePublic(PairSequence keySpec) throws IOException {
        PkcsPublicKey key = new PkcsPublicKey();
        PublicKeyInfo keyInfo = (PublicKeyInfo) PublicKeyInfoDecoder.decode(keySpec);
        key.keyInfo = keyInfo;
        key.algorithm = OidNames.nameOf(((KeyParameterSet) keyInfo.algorithm).oid);
        return key;
    }

    @Override
    public final KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
        // A known key type paired with an unmatched spec class falls through to the unknown-spec
        // error; for example, a PkcsPrivateKey asked for X509EncodedKeySpec.class gets that error.
        if (key instanceof PkcsPrivateKey) {
            if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                return new PKCS8EncodedKeySpec(key.getEncoded());
            }
        } else if (key instanceof PkcsPublicKey) {
            if (X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
                return new X509EncodedKeySpec(key.getEncoded());
            }
        } else {
            throw new InvalidKeySpecException("Unsupported key type: " + key.getClass() + ".");
        }
        throw new InvalidKeySpecException("Unknown key specification: " + keySpec + ".");
    }

    @Override
    public final Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Foreign keys are not converted; anything but these two types is rejected.
        if (key instanceof PkcsPrivateKey) {
            return key;
        }
        if (key instanceof PkcsPublicKey) {
            return key;
        }
        throw new InvalidKeyException("Unsupported key type");
    }
}
