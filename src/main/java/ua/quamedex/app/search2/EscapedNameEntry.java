/*
 * Holds an escaped name plus a block of extension data handled by a BinaryCodec, and serializes
 * them through a BufferCursor under type code 15. readFields and writeFields each follow their own
 * fixed field order, and part of each runs on the cursor's nested buffer.
 */
package ua.quamedex.app.search2;

public final class EscapedNameEntry extends NameEntryBase {
    public final String escapedName;
    public BinaryCodec extensionData;
    public int dataVersion;
    public int length;
    public final int sentinel;
    public int level;

    /**
     * Starts with length 1, a new CodecTable as extension data, sentinel -1 and level 0.
     * messageType and flags are inherited fields.
     */
    public EscapedNameEntry(String name) {
        this.escapedName = DiagnosticLog.escape("\\\\", name);
        this.length = 1;
        this.extensionData = new CodecTable();
        this.sentinel = -1;
        this.level = 0;
        this.messageType = 0;
        this.flags = 3;
    }

    @Override
    public final void readFields(BufferCursor bufferCursor) throws NodeException {
        this.length = bufferCursor.readInt();
        bufferCursor.readInt();
        boolean hasData = bufferCursor.readInt() != 0;
        BinaryCodec byteCodec = this.extensionData;
        if (hasData) {
            if (byteCodec == null) {
                byteCodec = new DefaultCodec(2);
                this.extensionData = byteCodec;
            }
            // The remaining fields are read from the nested cursor
            bufferCursor = bufferCursor.buffer;
            byteCodec.decode(bufferCursor);
        }
        bufferCursor.readInt();
        this.level = bufferCursor.readInt();
        this.dataVersion = bufferCursor.readInt();
    }

    @Override
    public final void writeFields(BufferCursor bufferCursor) {
        String name = this.escapedName;
        bufferCursor.writeString(name);
        if (name != null) {
            bufferCursor.writeChars(name);
        }
        bufferCursor.writeInt(this.length);
        bufferCursor.writeInt(this.length);
        bufferCursor.writeString(this.extensionData);
        BinaryCodec binaryCodec = this.extensionData;
        if (binaryCodec != null) {
            // The remaining fields are written to the nested cursor
            bufferCursor = bufferCursor.buffer;
            binaryCodec.encode(bufferCursor);
        }
        bufferCursor.writeInt(this.sentinel);
        bufferCursor.writeInt(this.level);
    }

    @Override
    public final int getTypeCode() {
        return 15;
    }

    /**
     * Copies the first count records of the CodecTable into new DefaultResponse objects with key,
     * value and flags. Requires extensionData to be a CodecTable, otherwise the cast throws.
     */
    public final Entry[] toEntryArray() {
        CodecTable codecTable = (CodecTable) this.extensionData;
        DefaultResponse[] entries = new DefaultResponse[codecTable.count];
        for (int i = 0; i < codecTable.count; i++) {
            RecordEntry entry = codecTable.entries[i];
            DefaultResponse copy = new DefaultResponse();
            copy.key = entry.key;
            copy.value = entry.value;
            copy.flags = entry.flags;
            entries[i] = copy;
        }
        return entries;
    }
}
