/*
 * Holds bit-string contents whose first byte is the pad-bit count and writes them as either one
 * primitive element or a constructed element of indefinite length. Contents come either straight
 * from data with a pad count or from joining segment bit strings through concatenate. isChunked
 * picks the form, and writeTo and encodedLength follow the same branches so that the computed
 * length matches the bytes written.
 */
package ua.quamedex.app.search2;

import java.io.IOException;

/**
 * ASN.1 bit string that is written in constructed form when it is made of
 * nested bit strings or is longer than one chunk.
 */
public final class ConstructedBitString
    extends BitStringValue
{
    /**
     * Segments given to the array constructor, written back unchanged in chunked form; null when
     * built from raw data.
     */
    public final BitStringValue[] nested;
    /**
     * Largest chunk contents, counting its leading pad byte; contents longer than this force the
     * constructed form.
     */
    public final int maxChunkSize;

    public ConstructedBitString(
        byte[] data,
        int padBits)
    {
        super(data, padBits);
        nested = null;
        maxChunkSize = 1000;
    }

    public ConstructedBitString(
        BitStringValue[] segments)
    {
        super(concatenate(segments));
        nested = segments;
        maxChunkSize = 1000;
    }

    /**
     * Joins segment contents that each start with a pad byte: only the last may have padding, its
     * pad byte leads the result, and the data bytes follow in order. For example {0,A,B} and {3,C}
     * give {3,A,B,C}, with length (3-1)+2 = 4. An empty array gives a lone zero pad byte.
     */
    public static byte[] concatenate(BitStringValue[] segments)
    {
        if (segments.length == 0)
        {
            return new byte[] {0};
        }
        else if (segments.length == 1)
        {
            return segments[0].contents;
        }
        else
        {
            int length = 0;
            for (int i = 0; i != (segments.length - 1); i++)
            {
                byte[] segmentData = segments[i].contents;
                if (segmentData[0] != 0)
                {
                    throw new IllegalArgumentException("only the last nested bitstring can have padding");
                }
                length += segmentData.length - 1;
            }

            byte[] finalData = segments[segments.length - 1].contents;

            length += finalData.length;

            byte[] data = new byte[length];

            data[0] = finalData[0];

            int dataPos = 1;
            for (int i = 0; i != segments.length; i++)
            {
                byte[] segmentData = segments[i].contents;
                System.arraycopy(segmentData, 1, data, dataPos, segmentData.length - 1);
                dataPos += segmentData.length - 1;
            }

            return data;
        }
    }

    @Override
    public final boolean isChunked()
    {
        return nested != null || contents.length > maxChunkSize;
    }

    @Override
    public final void writeTo(Asn1OutputWriter out,
        boolean withTag)
        throws IOException
    {
        if (!isChunked())
        {
            int chunkSize = contents.length;
            out.writeTag(3, withTag);
            out.writeLength(chunkSize);
            out.writeBytes(contents, 0, chunkSize);
        }
        else
        {
            // Tag 35 is the constructed form of tag 3; the 0x80 length byte opens indefinite
            // length, which the two zero bytes at the end close.
            out.writeTag(35, withTag);
            out.writeByte(0x80);

            if (nested != null)
            {
                out.writeElements(nested);
            }
            else if (contents.length >= 2)
            {
                byte[] bytes = contents;
                byte padBits = bytes[0];
                int dataLength = bytes.length - 1;
                int len = dataLength;

                int maxSegmentLength = maxChunkSize - 1;     // one byte of each chunk holds the pad bits

                // Writes full chunks of 999 data bytes, each with a zero pad byte; only the final
                // chunk carries the real pad count. With 2500 data bytes, two full chunks are
                // written and the final one holds 502 bytes after the pad byte.
                while (len > maxSegmentLength)
                {
                    out.writeTag(3, true);
                    out.writeLength(maxChunkSize);
                    out.writeByte(0);
                    // 1 + dataLength - len is the offset of the next unwritten data byte.
                    out.writeBytes(bytes, 1 + dataLength - len, maxSegmentLength);
                    len -= maxSegmentLength;
                }

                out.writeTag(3, true);

                out.writeLength(len + 1);
                out.writeByte(padBits);
                out.writeBytes(bytes, 1 + dataLength - len, len);
            }

            out.writeByte(0x00);
            out.writeByte(0x00);
        }
    }

    @Override
    public final int encodedLength(boolean withTag)
    {
        if (!isChunked())
        {
            return Asn1OutputWriter.lengthOfEncoding(contents.length, withTag);
        }
        else
        {
            // Counts the tag byte (dropped without withTag), the 0x80 length byte and the two-byte
            // end marker.
            int length = (withTag ? 4 : 3);

            if (nested != null)
            {
                for (int i = 0; i < nested.length; i++)
                {
                    length += nested[i].encodedLength(true);
                }
            }
            else if (contents.length >= 2)
            {
                // count is the number of full chunks. With 2501 contents bytes, count = 2499/999 =
                // 2 and the last chunk has 2501 - 1998 = 503 contents bytes, matching what writeTo
                // emits.
                int chunkSize = (contents.length - 2);
                int count = chunkSize / (maxChunkSize - 1);

                length += count * Asn1OutputWriter.lengthOfEncoding(maxChunkSize, true);
                length += Asn1OutputWriter.lengthOfEncoding(contents.length - (maxChunkSize - 1) * count, true);
            }

            return length;
        }
    }
}
