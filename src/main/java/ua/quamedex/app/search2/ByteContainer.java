/*
 * Abstract holder of two public byte arrays and an abstract getBytes accessor.
 */
package ua.quamedex.app.search2;

public abstract class ByteContainer {
	public byte[] secondary;

	public byte[] primary;

	public abstract byte[] getBytes();
}
