/*
 * Builds a find-close command that carries one session id. encode writes the id through
 * AiAdvisorHelper.writeSessionId and reports two bytes. The three size methods all return 0, so no
 * header, payload or trailer is read back.
 */
package ua.quamedex.app.search2;

public final class FindCloseRequest extends BaseCodec {
    public int sessionId;

    public FindCloseRequest(ProtocolContext proto, byte command, String commandName) {
        super(proto, command, commandName);
    }

    @Override
    public int encode(byte[] dst, int offset) {
        AiAdvisorHelper.writeSessionId(offset, this.sessionId, dst);
        // Reports a fixed length of two bytes for the session id field, whatever the value of
        // sessionId.
        return 2;
    }

    @Override
    public int getHeaderSize(byte[] src, int offset) { return 0; }
    @Override
    public int getPayloadSize(byte[] src, int offset) { return 0; }
    @Override
    public int getTrailerSize(byte[] src, int offset) { return 0; }

    @Override public String toString() {
        return new String(DiagnosticLog.formatSessionSuffix(new StringBuilder("SmbComFindClose2[").append(super.toString()).append(",sid="), this.sessionId, "]"));
    }
}
