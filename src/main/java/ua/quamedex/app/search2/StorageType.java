/*
 * Defines an enum of three constants with no fields or methods of its own.
 */
package ua.quamedex.app.search2;

public enum StorageType { SAMBA, DLNA, STORAGE }
