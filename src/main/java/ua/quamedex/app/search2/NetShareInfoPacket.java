/*
 * Writes a four-byte body, the short 4 followed by the short 0, and reports an aligned size of 68.
 * Reading consumes nothing. Replies are parsed as a BasicResponse built with 2.
 */
package ua.quamedex.app.search2;

public final class NetShareInfoPacket extends Smb2Request {

	public NetShareInfoPacket(ProtocolContext ctx, int paramSetID) {
		super(ctx, paramSetID);
	}

	@Override
	public final SmbResponseBase createResponse(SmbServer controller) {
		return new BasicResponse(controller.getContext(), 2);
	}

	@Override
	public final int size() {
		return Smb2Message.alignedSize(68, 0);
	}

	@Override
	public final int readBytesWireFormat(byte[] dst, int offset) {
		return 0;
	}

	@Override
	public final int writeBytesWireFormat(byte[] dst, int offset) {
		AiAdvisorHelper.writeShort(offset, 4L, dst);
		offset +=2;

		AiAdvisorHelper.writeShort(offset, 0L, dst);
		offset += 2;

		return  4;
	}
}
