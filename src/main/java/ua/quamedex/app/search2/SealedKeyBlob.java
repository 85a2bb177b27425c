/*
 * Holds an Envelope with seven byte arrays for a sealed key. Each array goes through cloneBytes on
 * the way in, and each getter passes its stored array through cloneBytes again on the way out.
 */
package ua.quamedex.app.search2;

public final class SealedKeyBlob extends TypedHolder {
    public final byte[] keyData;
    public final byte[] iv;
    public final byte[] aad;
    public final byte[] signature;
    public final byte[] mac;
    public final byte[] tag;
    public final byte[] seed;

    public SealedKeyBlob(Envelope payload, byte[] keyData, byte[] iv, byte[] aad, byte[] signature, byte[] mac, byte[] tag, byte[] seed) {
        super(true, payload);
        this.keyData = TzDiagnosticsUtil.cloneBytes(keyData);
        this.iv = TzDiagnosticsUtil.cloneBytes(iv);
        this.aad = TzDiagnosticsUtil.cloneBytes(aad);
        this.signature = TzDiagnosticsUtil.cloneBytes(signature);
        this.mac = TzDiagnosticsUtil.cloneBytes(mac);
        this.tag = TzDiagnosticsUtil.cloneBytes(tag);
        this.seed = TzDiagnosticsUtil.cloneBytes(seed);
    }

    public final byte[] getIv() {
        return TzDiagnosticsUtil.cloneBytes(this.iv);
    }

    /**
     * Builds a KeyEnvelope from the held payload cast to Envelope, plus keyData and seed only. The
     * iv, aad, signature, mac and tag are not carried over, and seed has no getter of its own.
     */
    public final KeyEnvelope toSealedKey() {
        return new KeyEnvelope((Envelope) payload, keyData, seed);
    }

    public final byte[] getKeyData() {
        return TzDiagnosticsUtil.cloneBytes(this.keyData);
    }

    public final byte[] getSignature() {
        return TzDiagnosticsUtil.cloneBytes(this.signature);
    }

    public final byte[] getMac() {
        return TzDiagnosticsUtil.cloneBytes(this.mac);
    }

    public final byte[] getTag() {
        return TzDiagnosticsUtil.cloneBytes(this.tag);
    }

    public final byte[] getAad() {
        return TzDiagnosticsUtil.cloneBytes(this.aad);
    }
}
