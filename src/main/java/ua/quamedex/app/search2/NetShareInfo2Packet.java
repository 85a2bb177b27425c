/*
 * Writes an SMB2 request made of a 48-byte fixed block followed by a caller-supplied slice of
 * payload bytes. The uuid is set through setUuid, and the payload slice is described by payload,
 * payloadOffset and payloadLength. All of these must be set before writeBytesWireFormat runs.
 * Replies are parsed as SmbIoctlResponse.
 */
package ua.quamedex.app.search2;

public final class NetShareInfo2Packet extends Smb2Request implements UuidTarget {

	public byte[] uuid;
	public long serial;
	public int payloadOffset;
	public int payloadLength;
	public byte[] payload;

	public NetShareInfo2Packet(ProtocolContext ctx, int paramSetID) {
		super(ctx, paramSetID);
	}

	@Override
	public final void setUuid(byte[] uuid) {
		this.uuid = uuid;
	}

	@Override
	public final SmbResponseBase createResponse(SmbServer controller) {
		return new SmbIoctlResponse(controller.getContext());
	}

	@Override
	public final int size() {
		// The size is payloadLength plus a fixed 112, passed to alignedSize.
		return Smb2Message.alignedSize(payloadLength + 112, 0);
	}

	@Override
	public final int readBytesWireFormat(byte[] dst, int offset) {
		return 0;
	}

	@Override
	public final int writeBytesWireFormat(byte[] dst, int offset) {
		int start = offset;

		AiAdvisorHelper.writeShort(offset, 0x31L, dst);
		AiAdvisorHelper.writeInt(offset + 4, payloadLength, dst);
		AiAdvisorHelper.writeLong(offset + 8, serial, dst);
		// uuid must hold at least 16 bytes, or arraycopy throws.
		System.arraycopy(uuid, 0, dst, offset + 16, 16);
		AiAdvisorHelper.writeInt(offset + 32, 0L, dst);
		AiAdvisorHelper.writeInt(offset + 36, 0L, dst);
		AiAdvisorHelper.writeShort(offset + 40, 0L, dst);
		AiAdvisorHelper.writeShort(offset + 42, 0L, dst);
		AiAdvisorHelper.writeInt(offset + 44, 0L, dst);
		offset += 48;

		// Offset of the payload, relative to the message header
		AiAdvisorHelper.writeShort(start + 2, offset - headerStart, dst);

		// The fixed block is already written when this check runs, so on overflow dst holds a
		// header with no payload. For example, with dst of 100 bytes, offset 40 and a payload of
		// 20, offset becomes 88 and 108 > 100, so it throws with remain 12.
		if((offset + payloadLength) > dst.length) {
			throw new IllegalArgumentException(String.format("Data exceeds buffer size ( remain buffer: %d data length: %d)",
			dst.length - offset, payloadLength));
		}

		System.arraycopy(payload, payloadOffset, dst, offset, payloadLength);
		offset += payloadLength;

		// Returns 48 plus payloadLength, the number of bytes written from start.
		return  offset - start;
	}
}
