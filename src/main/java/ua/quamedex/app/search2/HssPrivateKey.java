/*
 * Holds a layered private key made of levels LmsPrivateKey entries and levels - 1 LmsSignature
 * entries, plus a usage index, its upper limit and a reuse flag. Every input form parse accepts is
 * brought down to the DataInputStream branch, getEncoded writes that layout back, and clone
 * round-trips through both.
 */
package ua.quamedex.app.search2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HssPrivateKey
    extends BaseKey
{
	/**
	 * Unmodifiable views of the lists passed in, in the order parse read them.
	 */
	public final List lmsKeys;
	public final List signatures;
	public final int levels;
	public long index;
	public final long maxIndex;
	public final boolean allowReuse;

	public HssPrivateKey(int levels, ArrayList lmsKeys, ArrayList signatures, long indexIterator, long maxIndex, boolean allowReuse)
	{
		super(true);
		this.index = 0;
		this.levels = levels;
        this.lmsKeys = Collections.unmodifiableList(lmsKeys);
        this.signatures = Collections.unmodifiableList(signatures);
		this.index = indexIterator;
        this.maxIndex = maxIndex;
        this.allowReuse = allowReuse;
	}

    /**
     * A byte array is wrapped in a DataInputStream that is closed even when parsing fails, and an
     * InputStream is first read fully into bytes; any other type, null included, gets
     * IllegalArgumentException.
     */
    public static HssPrivateKey parse(Object param)
            throws IOException {
        DataInputStream dataInput;
        if ((param instanceof HssPrivateKey)) {
            return (HssPrivateKey) param;
        }
        if (!(param instanceof DataInputStream)) {
            if ((param instanceof byte[])) {
                dataInput = null;
                HssPrivateKey hssPrivateKey;
                try {
                    dataInput = new DataInputStream(new ByteArrayInputStream((byte[]) param));
                    hssPrivateKey = parse(dataInput);
                } finally {
                    if (dataInput != null) {
                        dataInput.close();
                    }
                }
                return hssPrivateKey;
            }
            if ((param instanceof InputStream)) {
                return parse(TzDiagnosticsUtil.readAllBytes((InputStream) param));
            }
            throw new IllegalArgumentException("cannot parse " + param);
        }
        DataInputStream input = (DataInputStream) param;
        // Layout: int version (must be 0), int levels, long index, long maxIndex, one boolean
        // byte, then keys and signatures.
        int version = input.readInt();
        if (version != 0) {
            throw new IllegalStateException("unknown version for hss private key");
        }
        int levels = input.readInt();
        long index = input.readLong();
        long maxIndex = input.readLong();
        boolean allowReuse = input.readBoolean();
        ArrayList lmsKeys = new ArrayList();
        ArrayList signatures = new ArrayList();

        // Keys and then signatures come from the same stream right after the header; levels 1
        // reads one key and no signatures, and levels 0 or below reads neither.
        for (int keyIter = 0; keyIter < levels; ++keyIter) {
            lmsKeys.add(LmsPrivateKey.parse(param));
        }

        for (int sigIter = 0; sigIter < levels - 1; ++sigIter) {
            signatures.add(LmsSignature.parse(param));
        }
        return new HssPrivateKey(levels, lmsKeys, signatures, index, maxIndex, allowReuse);
    }

	@Override
	public final Object clone() {
		try
		{
			// Encodes this key and parses the bytes back; any failure is wrapped in a
			// RuntimeException.
			return parse(this.getEncoded());
		}
		catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
		{
			return true;
		}
		// Scalar fields are compared before the lists; index takes part, so keys that differ only
		// in usage count are unequal.
		if (o != null && getClass() == o.getClass())
		{
			HssPrivateKey other = (HssPrivateKey) o;
			if (this.levels != other.levels)
			{
				return false;
			}
			if (this.allowReuse != other.allowReuse)
			{
				return false;
			}
			if (this.maxIndex != other.maxIndex)
			{
				return false;
			}
			if (this.index != other.index)
			{
				return false;
			}
			if (!this.lmsKeys.equals(other.lmsKeys))
			{
				return false;
			}
			return this.signatures.equals(other.signatures);
		}
		return false;
	}

	@Override
	public final synchronized byte[] getEncoded()
	{
		ByteWriter writer = new ByteWriter();
		writer.writeInt(0);
		writer.writeInt(this.levels);
		// Each long goes out as two ints, high half first.
		writer.writeInt((int) (this.index >>> 32));
		writer.writeInt((int) this.index);
		writer.writeInt((int) (this.maxIndex >>> 32));
		writer.writeInt((int) this.maxIndex);
		// One byte written straight to the underlying stream, read back by readBoolean.
		writer.out.write(this.allowReuse ? 1 : 0);
		for (LmsPrivateKey key : (List<LmsPrivateKey>) this.lmsKeys)
		{
            writer.append(key);
		}
		for (LmsSignature signature : (List<LmsSignature>) this.signatures)
		{
            writer.append(signature);
		}
		return writer.out.toByteArray();
	}

	@Override
	public final int hashCode()
	{
		// Uses the same fields as equals with the usual 31 multiplier; each long is folded to an
		// int by xoring its two halves.
		return ((((((((((this.levels * 31) + (this.allowReuse ? 1 : 0)) * 31) + this.lmsKeys.hashCode()) * 31) + this.signatures.hashCode()) * 31) + ((int) (this.maxIndex ^ (this.maxIndex >>> 32)))) * 31) + ((int) (this.index ^ (this.index >>> 32))));
	}
}
