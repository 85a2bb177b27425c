/*
 * Writes a fixed 24-byte header: the sequence as 4 bytes at 0, a 16-byte key at 4, flags as 2
 * bytes at 20 and the index count as 2 bytes at 22. Each index then takes 2 bytes.
 */
package ua.quamedex.app.search2;

public final class SerializedBlock implements Encodable {
    public int sequence;
    public byte[] key;
    public int flags;
    public int[] indices;

    @Override
    public final int size() {
        // For example, 3 indices need 24 + 3 * 2 = 30 bytes, the same count that writeTo returns.
        return indices.length * 2 + 24;
    }

    @Override
    public final int writeTo(byte[] buf, int offset) {
        AiAdvisorHelper.putInt(offset, sequence, buf);
        // key must have at least 16 bytes, and buf must have size() bytes free from offset.
        System.arraycopy(key, 0, buf, offset + 4, 16);
        AiAdvisorHelper.putShort(offset + 20, flags, buf);
        AiAdvisorHelper.putShort(offset + 22, indices.length, buf);
        int pos = offset + 24;
        for (int index : indices) {
            AiAdvisorHelper.putShort(pos, index, buf);
            pos += 2;
        }
        return pos - offset;
    }
}
