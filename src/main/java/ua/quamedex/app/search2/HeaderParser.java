/*
 * Reads a 16-byte header of four ints, keeps only the second as the sequence number, and reports
 * the header length.
 */
package ua.quamedex.app.search2;

public final class HeaderParser implements Listener {
    public int sequence;

    @Override
    public final int parse(int src_offset, byte[] data, int size) {
        AiAdvisorHelper.readInt(data, src_offset);
        this.sequence = AiAdvisorHelper.readInt(data, src_offset + 4);
        AiAdvisorHelper.readInt(data, src_offset + 8);
        AiAdvisorHelper.readInt(data, src_offset + 12);
        int payload_offset = src_offset + 16;
        // Always yields 16 as the result; a size below 16 makes the array size negative and the
        // allocation throws.
        size -= 16;
        byte[] payload = new byte[size];
        if (size > 0) {
            System.arraycopy(data, payload_offset, payload, 0, size);
        }
        return payload_offset - src_offset;
    }
}
