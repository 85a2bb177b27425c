/*
 * Interface fields are implicitly static and final, so oids and initialized are each set once when
 * the interface is initialized, and the two helpers run in field order. Of the ObjectId instances
 * built in initOids, only the last is returned and stored in oids.
 */
package ua.quamedex.app.search2;

/** Object identifiers under the 1.3.14 arc. */
public interface ObjectIds {
    ObjectId oids = initOids();

    static ObjectId initOids() {
        new ObjectId("1.3.14.3.2.2");
        new ObjectId("1.3.14.3.2.3");
        new ObjectId("1.3.14.3.2.4");
        new ObjectId("1.3.14.3.2.6");
        new ObjectId("1.3.14.3.2.7");
        new ObjectId("1.3.14.3.2.8");
        new ObjectId("1.3.14.3.2.9");
        new ObjectId("1.3.14.3.2.17");
        return new ObjectId("1.3.14.3.2.26");
    }

    boolean initialized = initExtraOids();

    static boolean initExtraOids() {
        new ObjectId("1.3.14.3.2.27");
        new ObjectId("1.3.14.3.2.29");
        new ObjectId("1.3.14.7.2.1.1");
        return true;
    }
}
