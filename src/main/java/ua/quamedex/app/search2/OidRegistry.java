/*
 * Exposes object identifiers as interface constants, set once when the interface is initialized.
 * Several initializers also build identifiers they discard and keep only their returned value;
 * every constant except rgtBagOid comes from OidConstants.
 */
package ua.quamedex.app.search2;

public interface OidRegistry {

    public static ObjectId rgtBagOid = createRgtBagOid();

    static ObjectId createRgtBagOid() {
        // Only the last identifier is kept; the others are built and discarded.
        ObjectId rootOid = new ObjectId("1.3.6.1.4.1.8301.3.1.3.5.3.2");
        new ObjectId(rootOid, "1");
        new ObjectId(rootOid, "2");
        new ObjectId(rootOid, "3");
        new ObjectId(rootOid, "4");
        new ObjectId(rootOid, "5");
        ObjectId bagRootOid = new ObjectId("1.3.6.1.4.1.8301.3.1.3.3");
        new ObjectId(bagRootOid, "1");
        new ObjectId(bagRootOid, "2");
        new ObjectId(bagRootOid, "3");
        new ObjectId(bagRootOid, "4");
        new ObjectId(bagRootOid, "5");
        new ObjectId("1.3.6.1.4.1.8301.3.1.3.4.1");
        return new ObjectId("1.3.6.1.4.1.8301.3.1.3.4.2");
    }

    public static ObjectId Otag = createOtag();

    /**
     * Builds three identifiers whose strings extend the rgtBagOid arc, then returns
     * OidConstants.otag rather than any of them.
     */
    static ObjectId createOtag() {
        new ObjectId("1.3.6.1.4.1.8301.3.1.3.4.2.1");
        new ObjectId("1.3.6.1.4.1.8301.3.1.3.4.2.2");
        new ObjectId("1.3.6.1.4.1.8301.3.1.3.4.2.3");
        return OidConstants.otag;
    }

    public static ObjectId queryFlagOid = OidConstants.queryFlag;

    public static ObjectId leafOid = OidConstants.leaf;

    public static ObjectId extOid = createExtOid();

    /**
     * Always returns OidConstants.ext.
     */
    static ObjectId createExtOid() {
        return OidConstants.ext;
    }

    public static ObjectId keyOid = createKeyOid();

    static ObjectId createKeyOid() {
        return OidConstants.key;
    }

    public static ObjectId sigOid = OidConstants.sig;

    public static ObjectId altOid = OidConstants.alt;

    /**
     * An interface field is implicitly public static final, so register runs once during interface
     * initialization and this always holds true.
     */
    boolean altOidsRegistered = register();

    static boolean register() {
        // Ten identifiers under one arc are constructed and dropped; only the construction itself
        // takes effect.
        new ObjectId("2.16.840.1.114027.80.5.1.1");
        new ObjectId("2.16.840.1.114027.80.5.1.2");
        new ObjectId("2.16.840.1.114027.80.5.1.3");
        new ObjectId("2.16.840.1.114027.80.5.1.4");
        new ObjectId("2.16.840.1.114027.80.5.1.5");
        new ObjectId("2.16.840.1.114027.80.5.1.6");
        new ObjectId("2.16.840.1.114027.80.5.1.7");
        new ObjectId("2.16.840.1.114027.80.5.1.8");
        new ObjectId("2.16.840.1.114027.80.5.1.9");
        new ObjectId("2.16.840.1.114027.80.5.1.10");
        return true;
    }
}
