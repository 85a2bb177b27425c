/*
 * Parses the record data of a node status reply: a count byte, that many 18-byte name entries,
 * then trailing data whose first 6 bytes go to macAddress. Each entry's 15-byte space-padded name,
 * type byte and flags byte become a NodeEntry sharing the queried node's scope and address. The
 * first entry matching the queried type, and also its name unless that name is unknown, reuses
 * currentNode itself and marks it resolved. currentNode and a 6-byte macAddress must be set before
 * readRecordData runs.
 */
package ua.quamedex.app.search2;

public final class NodeStatusResponse extends NodeStatusBase {
    public int nameCount;
    public NodeEntry currentNode;
    public NodeEntry[] names;
    public byte[] macAddress;

    public NodeStatusResponse(ProtocolContext protocolContext) {
        super(protocolContext);
    }

    @Override
    public final int readRecordData(byte[] buffer, int offset) {
        int start = offset;
        int count = buffer[start] & 255;
        // Example: recordDataLength 61 with count 3 leaves 61-54=7, which is 6 after the count
        // byte. A negative trailer, or a buffer too short for at least 6 trailer bytes, is
        // rejected.
        int remaining = this.recordDataLength - (count * 18);
        int trailerLength = remaining - 1;
        int namesStart = start + 1;
        int namesEnd = namesStart + (count * 18);
        if (trailerLength < 0 || namesEnd + Math.max(trailerLength, 6) > buffer.length) {
            throw new IllegalArgumentException("Invalid node status record length");
        }
        this.nameCount = count;
        System.arraycopy(buffer, namesStart + (this.nameCount * 18), this.macAddress, 0, 6);
        this.names = new NodeEntry[this.nameCount];
        NodeEntry queried = this.currentNode;
        String scope = queried.nodeName.scope;
        int pos = namesStart;
        boolean found = false;
        for (int index = 0; index < this.nameCount; index++) {
            // names are padded with trailing spaces to 15 bytes
            int end = pos + 14;
            // Scans back from the fifteenth byte past trailing spaces, so an all-space name
            // decodes with length zero.
            while (end >= pos && buffer[end] == 32) {
                end--;
            }
            String name = NameDecoder.decode(buffer, pos, end - pos + 1, protocolContext);
            int typeOffset = pos + 15;
            int type = buffer[typeOffset] & 255;
            byte flags = buffer[typeOffset + 1];
            // Only the first match is bound to the queried entry. Later duplicates get fresh
            // entries with 0 as the last argument.
            if (!found && queried.nodeName.type == type && (queried.nodeName.isUnknown() || queried.nodeName.name.equals(name))) {
                if (queried.nodeName.isUnknown()) {
                    queried.nodeName = new NodeName(protocolContext, name, type, scope);
                }
                queried.resolved = true;
                this.names[index] = queried;
                found = true;
            } else {
                this.names[index] = new NodeEntry(new NodeName(protocolContext, name, type, scope), queried.address, 0);
            }
            pos += 18;
        }
        System.arraycopy(buffer, pos, new byte[trailerLength], 0, trailerLength);
        // Consumed length is the count byte plus all entries plus the trailer, for example
        // 1+54+6=61 for the case above.
        return (pos + trailerLength) - offset;
    }

    @Override
    public final String toString() {
        return new String(DiagnosticLog.concat(new StringBuilder("NodeStatusResponse["), super.toString(), "]"));
    }

    @Override
    public final int writeRecordData(byte[] buffer, int offset) {
        // Always 0: nothing is written for this record.
        return offset - offset;
    }

    @Override
    public final int readBody(byte[] buffer, int offset) {
        return readResourceRecord(buffer, offset);
    }
}
