/*
 * Declares a shared ObjectId constant; as an interface field it is implicitly public, static and
 * final.
 */
package ua.quamedex.app.search2;

public interface Defaults {

    ObjectId EMPTY_TEXT = new ObjectId("");
}
