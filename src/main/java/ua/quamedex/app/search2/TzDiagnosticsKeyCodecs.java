/*
 * Turns post-quantum key parameter objects into encodable private-key and public-key info
 * structures, and holds a set of helpers beside them. Those helpers cover a per-variant tool list
 * update, a checked single-object deserializer, 24-byte challenge-response builders, a password
 * digest, and matrix and tensor arithmetic over GaloisFieldTables' multiplication table.
 * createPrivateKeyInfo and createSubjectPublicKeyInfo test the parameter object against one key
 * class after another and return from the first branch that matches; anything unmatched ends in
 * IOException. The XMSS private branches read their serialized tree state back through
 * deserialize. The challenge helpers rethrow checked failures unchanged through sneakyThrow.
 */
package ua.quamedex.app.search2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import static ua.quamedex.app.search2.TzDiagnosticsUtil.*;

/**
 * Kept out of the build (pom "stays out"): TzDiagnosticsUtil's methods that nothing live calls and
 * that need the post-quantum/ASN.1 key classes, the SMB NTLM helpers' types or GaloisFieldTables,
 * moved here.
 */
public final class TzDiagnosticsKeyCodecs {
    /**
     * Keeps at most one entry per variant among entries added this way. Every existing entry whose
     * variant matches the new one is removed through the iterator, which avoids the
     * ConcurrentModificationException a list-level remove inside a for-each would raise, and then
     * the new tool goes to the end. Example: [A variant 1, B variant 2] plus C variant 1 gives [B,
     * C]. The list must support Iterator.remove, and each element must be a ToolDefinition or the
     * cast throws.
     */
    public static void addToolDefinition(List tools, ToolDefinition tool) {
        Iterator iterator = tools.iterator();
        while (iterator.hasNext()) {
            if (((ToolDefinition) iterator.next()).variant == tool.variant) {
                iterator.remove();
            }
        }
        tools.add(tool);
    }

    /**
     * Returns the private-key info for the first key class that params matches, in the order
     * written. Each branch pairs an algorithm id (a fixed object id, or one looked up by the key's
     * parameter set in a PqcAlgorithmIds table) with the key material, and some add a public
     * encoding as a fourth argument. Key byte arrays go through cloneBytes before wrapping. The
     * Sphincs256, NewHope and McEliece CCA2 branches pass null in place of attributes. A params of
     * no listed class, null included, reaches the final Rainbow test and throws IOException.
     */
    public static PrivateKeyData createPrivateKeyInfo(KeyParams params, AttributeSet attributes) throws IOException {
        if (params instanceof QTeslaPrivateParams) {
            QTeslaPrivateParams qTesla = (QTeslaPrivateParams) params;
            // Here the algorithm id depends only on the security category; the key bytes are
            // copied and wrapped as an octet string.
            AlgorithmId algorithm = PqcAlgorithmIds.qTeslaAlgorithm(qTesla.securityCategory);
            byte[] secret = cloneBytes(qTesla.keyData);
            OctetString octets = new OctetString(secret, 0);
            return new PrivateKeyData(algorithm, octets, attributes, null);
        }
        if (params instanceof Sphincs256PrivateParams) {
            Sphincs256PrivateParams sphincs = (Sphincs256PrivateParams) params;
            ObjectId oid = PqcObjectIds.sphincs256;
            // The object id is fixed, and the tree digest travels as key parameters inside the
            // algorithm id.
            AlgorithmId treeAlgorithm = PqcAlgorithmIds.sphincs256TreeAlgorithm(sphincs.treeDigest);
            Sphincs256KeyParamsInfo keyParams = new Sphincs256KeyParamsInfo(treeAlgorithm);
            AlgorithmId algorithm = new AlgorithmId(oid, keyParams);
            byte[] keyData = cloneBytes(sphincs.keyData);
            OctetString octets = new OctetString(keyData, 0);
            return new PrivateKeyData(algorithm, octets, null, null);
        }
        if (params instanceof NewHopePrivateParams) {
            NewHopePrivateParams newHope = (NewHopePrivateParams) params;
            ObjectId oid = PqcObjectIds.newHope;
            AlgorithmId algorithm = new AlgorithmId(oid);
            short[] secretData = cloneShorts(newHope.secretData);
            // Each short becomes two bytes with the low byte first, so 0x0102 is written as 0x02
            // then 0x01; the output is twice as long as the short array.
            byte[] encoded = new byte[secretData.length * 2];
            for (int i = 0; i != secretData.length; i++) {
                short value = secretData[i];
                int pos = i * 2;
                encoded[pos] = (byte) value;
                encoded[pos + 1] = (byte) (value >>> 8);
            }
            OctetString octets = new OctetString(encoded, 0);
            return new PrivateKeyData(algorithm, octets, null, null);
        }
        if (params instanceof LmsPrivateParams) {
            LmsPrivateParams lms = (LmsPrivateParams) params;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Single-level prefix in front of the encoded key.
            byte level0 = (byte) 0;
            stream.write(level0);
            byte level1 = (byte) 0;
            stream.write(level1);
            byte level2 = (byte) 0;
            stream.write(level2);
            // These four bytes are the level count 1 written big-endian, the same layout the HSS
            // branch uses for its level count. The public encoding below repeats them.
            byte level3 = (byte) 1;
            stream.write(level3);
            // Checked failures from getEncoded are rethrown as RuntimeException, so they do not
            // reach the caller as the declared IOException.
            try {
                stream.write(lms.getEncoded());
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            byte[] encoded = stream.toByteArray();
            // The public key gets the same prefix and is passed as the fourth PrivateKeyData
            // argument, beside the private octets.
            ByteArrayOutputStream publicStream = new ByteArrayOutputStream();
            publicStream.write(level0);
            publicStream.write(level1);
            publicStream.write(level2);
            publicStream.write(level3);
            LmsPublicParams publicParams = lms.getPublicKey();
            try {
                publicStream.write(publicParams.getEncoded());
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            byte[] publicEncoded = publicStream.toByteArray();
            ObjectId oid = HashSigObjectIds.hssLmsHashSig;
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(encoded, 0);
            return new PrivateKeyData(algorithm, octets, attributes, publicEncoded);
        }
        if (params instanceof HssPrivateParams) {
            HssPrivateParams hss = (HssPrivateParams) params;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The level count is written big-endian, so 2 levels give 0, 0, 0, 2; the public
            // encoding below starts the same way.
            int levels = hss.levels;
            stream.write((byte) (levels >>> 24));
            stream.write((byte) (levels >>> 16));
            stream.write((byte) (levels >>> 8));
            stream.write((byte) levels);
            try {
                stream.write(hss.getEncoded());
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            byte[] encoded = stream.toByteArray();
            ByteArrayOutputStream publicStream = new ByteArrayOutputStream();
            int publicLevels = hss.levels;
            publicStream.write((byte) (publicLevels >>> 24));
            publicStream.write((byte) (publicLevels >>> 16));
            publicStream.write((byte) (publicLevels >>> 8));
            publicStream.write((byte) publicLevels);
            LmsPublicParams publicParams;
            // The public key is taken from the first LMS key in hss.keys. It is read while holding
            // hss's monitor, which excludes any other block that synchronizes on the same object.
            synchronized (hss) {
                publicParams = ((LmsPrivateParams) hss.keys.get(0)).getPublicKey();
            }
            try {
                publicStream.write(publicParams.getEncoded());
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            byte[] publicEncoded = publicStream.toByteArray();
            ObjectId oid = HashSigObjectIds.hssLmsHashSig;
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(encoded, 0);
            return new PrivateKeyData(algorithm, octets, attributes, publicEncoded);
        }
        if (params instanceof SphincsPlusPrivateParams) {
            SphincsPlusPrivateParams sphincsPlus = (SphincsPlusPrivateParams) params;
            SphincsPlusParameters parameters = (SphincsPlusParameters) sphincsPlus.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.sphincsPlusOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            byte[] publicSeed = cloneBytes(sphincsPlus.publicKey.seed);
            byte[] root = cloneBytes(sphincsPlus.publicKey.root);
            SphincsPlusPublicKeyData publicKey = new SphincsPlusPublicKeyData(publicSeed, root);
            byte[] secretSeed = cloneBytes(sphincsPlus.secretKey.seed);
            byte[] prf = cloneBytes(sphincsPlus.secretKey.prf);
            // Instead of an octet string, this branch builds a structured key record with version
            // 0 from copies of the public seed and root and of the secret seed and prf.
            SphincsPlusPrivateKeyData privateKey = new SphincsPlusPrivateKeyData();
            privateKey.version = 0;
            privateKey.secretSeed = secretSeed;
            privateKey.prf = prf;
            privateKey.publicKey = publicKey;
            return new PrivateKeyData(algorithm, privateKey, attributes, null);
        }
        if (params instanceof PicnicPrivateParams) {
            PicnicPrivateParams picnic = (PicnicPrivateParams) params;
            byte[] keyData = cloneBytes(picnic.keyData);
            PicnicParameters parameters = (PicnicParameters) picnic.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.picnicOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(keyData, 0);
            return new PrivateKeyData(algorithm, octets, attributes, null);
        }
        if (params instanceof CmcePrivateParams) {
            CmcePrivateParams cmce = (CmcePrivateParams) params;
            CmceParameters cmceParameters = (CmceParameters) cmce.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.cmceOids.get(cmceParameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            // Rebuild the public matrix from the private key.
            CmceEngine engine = cmceParameters.engine;
            // Both buffers have the engine's public key size. publicMatrix receives the reduced
            // matrix's columns after the identity part once elimination finishes.
            byte[] publicKeyBytes = new byte[engine.getPublicKeySize()];
            byte[] publicMatrix = new byte[engine.getPublicKeySize()];
            int gfBits = engine.gfBits;
            // fieldSize counts the field elements, so gfBits 12 gives 4096. perm and permSeeds
            // have one slot per element, and each seed takes 4 bytes of the expanded stream.
            int fieldSize = 1 << gfBits;
            short[] perm = new short[fieldSize];
            int[] permSeeds = new int[fieldSize];
            int sysN = engine.sysN;
            int rowBytes = sysN / 8;
            int seedBytes = fieldSize * 4;
            int expandedLength = seedBytes + rowBytes;
            byte[] expanded = new byte[expandedLength];
            // seedOffset is counted back from the end of the expanded buffer, past 32 bytes,
            // irrBytes and the seed block itself.
            int seedOffset = expandedLength - 32 - engine.irrBytes - seedBytes;
            // The digest absorbs a leading byte of 64, then the first 32 bytes of keyData, and
            // squeezes expandedLength bytes into expanded.
            ShakeDigest shake = new ShakeDigest(256);
            shake.updateByte((byte) 64);
            byte[] secret = cmce.keyData;
            shake.updateRange(0, secret, 32);
            shake.doFinalOutput(0, expanded, expandedLength);
            // Each seed is a little-endian 32-bit word, read at steps of 4 bytes.
            for (int k = 0; k < fieldSize; k++) {
                permSeeds[k] = ByteUtils.readIntLE(expanded, k * 4 + seedOffset);
            }
            int sysT = engine.sysT;
            // goppa is monic of degree sysT: the top coefficient is fixed to 1. Coefficient i is
            // taken from keyData bytes 40 + 2i and 41 + 2i, little-endian, and masked with gfMask,
            // so i = 0 reads bytes 40 and 41.
            short[] goppa = new short[sysT + 1];
            goppa[sysT] = 1;
            int coefficient = 0;
            int gfMask;
            while (true) {
                gfMask = engine.gfMask;
                if (coefficient >= sysT) {
                    break;
                }
                int pos = coefficient * 2;
                goppa[coefficient] = (short) ((short) (secret[pos + 40] & 0xff | (secret[pos + 41] & 0xff) << 8) & gfMask);
                coefficient++;
            }
            // Each sort key places the seed from bit 31 upward above the element index and clears
            // the sign bit. Every key is therefore non-negative, sorting orders by seed and then
            // by index, and the index stays in the low bits for perm.
            long[] sortKeys = new long[fieldSize];
            for (int k = 0; k < fieldSize; k++) {
                sortKeys[k] = ((long) permSeeds[k] << 31 | k) & 0x7fffffffffffffffL;
            }
            // Constant-time sorting network over the seed/index pairs.
            if (fieldSize >= 2) {
                // top becomes the largest power of two below fieldSize. For 4096 the doubling
                // stops at 2048, because 2048 < 4096 − 2048 is false.
                int top;
                for (top = 1; top < fieldSize - top; top += top) {
                }
                for (int dist = top; dist > 0; dist >>>= 1) {
                    for (int low = 0; low < fieldSize - dist; low++) {
                        if ((low & dist) == 0) {
                            int high = low + dist;
                            long highValue = sortKeys[high];
                            long lowValue = sortKeys[low];
                            // This compare-exchange has no branches. Both keys are non-negative,
                            // so highValue − lowValue is negative exactly when the pair is out of
                            // order. Its sign bit, shifted down and negated, gives an all-ones
                            // mask, and XOR with lowValue ^ highValue swaps the two. Otherwise the
                            // mask is zero and nothing changes.
                            long swap = -(highValue - lowValue >>> 63) & (lowValue ^ highValue);
                            sortKeys[low] = lowValue ^ swap;
                            sortKeys[high] ^= swap;
                        }
                    }
                    int low = 0;
                    // In the second phase of each pass, spans from top down to dist are merged.
                    // sortKeys[high] is carried through each partner at low + step with the same
                    // masked swap, and it is written back once at the end.
                    for (int span = top; span > dist; span >>>= 1) {
                        for (; low < fieldSize - span; low++) {
                            if ((low & dist) == 0) {
                                int high = low + dist;
                                long value = sortKeys[high];
                                for (int step = span; step > dist; step >>>= 1) {
                                    int other = low + step;
                                    long otherValue = sortKeys[other];
                                    long swap = -(otherValue - value >>> 63) & (value ^ otherValue);
                                    value ^= swap;
                                    sortKeys[other] = otherValue ^ swap;
                                }
                                sortKeys[high] = value;
                            }
                        }
                    }
                }
            }
            // Each neighbouring pair of sorted keys is checked first. position reaches fieldSize,
            // and the matrix gets built, only when no two keys share the same seed bits. A
            // repeated seed leaves through the check below and skips everything up to the end of
            // the elimination.
            int position = 1;
            while (true) {
                if (position >= fieldSize) {
                    short[] support = new short[sysN];
                    for (int k = 0; k < fieldSize; k++) {
                        // After sorting, the low bits kept by gfMask are the original indices in
                        // seed order; together they form the permutation.
                        perm[k] = (short) (sortKeys[k] & gfMask);
                    }
                    for (int k = 0; k < sysN; k++) {
                        short value = perm[k];
                        // The four swap steps reverse all 16 bits, and the final shift keeps the
                        // field-width end. Bit i of the index lands on bit 11 − i when gfBits is
                        // 12 and on bit 12 − i otherwise, so 2 becomes 1024 for 12 bits. Only the
                        // first sysN permuted indices become support points.
                        short swapped = (short) ((value & 0xff00) >> 8 | (value & 0xff) << 8);
                        short nibbles = (short) ((swapped & 0xf0f0) >> 4 | (swapped & 0xf0f) << 4);
                        short pairs = (short) ((nibbles & 0xcccc) >> 2 | (nibbles & 0x3333) << 2);
                        short bits = (short) ((pairs & 0xaaaa) >> 1 | (pairs & 0x5555) << 1);
                        support[k] = (short) (gfBits == 12 ? bits >> 4 : bits >> 3);
                    }
                    short[] inverses = new short[sysN];
                    int point = 0;
                    TzDiagnosticsUtil gf;
                    // Evaluates goppa at each support point by Horner's rule, from the top
                    // coefficient down: y = y·x + goppa[k] in the field, with addition done as
                    // XOR. The loop leaves engine.gf in gf for the inversions that follow.
                    while (true) {
                        gf = engine.gf;
                        if (point >= sysN) {
                            break;
                        }
                        short x = support[point];
                        short y = goppa[sysT];
                        for (int k = sysT - 1; k >= 0; k--) {
                            y = (short) (gf.multiply(y, x) ^ goppa[k]);
                        }
                        inverses[point] = y;
                        point++;
                    }
                    for (int k = 0; k < sysN; k++) {
                        inverses[k] = gf.invertElement(inverses[k]);
                    }
                    // The matrix has pkRows rows of rowBytes = sysN / 8 bytes, one bit per support
                    // point.
                    int[] dimensions = new int[2];
                    dimensions[1] = rowBytes;
                    int pkRows = engine.pkRows;
                    dimensions[0] = pkRows;
                    byte[][] matrix = (byte[][]) Array.newInstance(byte.class, dimensions);
                    for (int r = 0; r < pkRows; r++) {
                        for (int c = 0; c < rowBytes; c++) {
                            matrix[r][c] = 0;
                        }
                    }
                    int rowIndex;
                    // Row rowIndex·gfBits + bit holds bit number bit of every entry of inverses.
                    // Eight consecutive columns are packed into one byte, with column col in bit 0
                    // and col + 7 in bit 7. Multiplying each entry by its support point afterwards
                    // gives the next pass the next power, so pass i holds x^i / goppa(x). sysN
                    // must be a multiple of 8 for col + 7 to stay inside the arrays.
                    for (rowIndex = 0; rowIndex < sysT; rowIndex++) {
                        for (int col = 0; col < sysN; col += 8) {
                            for (int bit = 0; bit < gfBits; bit++) {
                                byte packed = (byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) (inverses[col
                                        + 7] >>> bit & 1) << 1) | inverses[col + 6] >>> bit & 1) << 1)
                                        | inverses[col + 5] >>> bit & 1) << 1) | inverses[col + 4] >>> bit & 1) << 1)
                                        | inverses[col + 3] >>> bit & 1) << 1) | inverses[col + 2] >>> bit & 1) << 1)
                                        | inverses[col + 1] >>> bit & 1) << 1) | inverses[col] >>> bit & 1);
                                matrix[rowIndex * gfBits + bit][col / 8] = packed;
                            }
                        }
                        for (int col = 0; col < sysN; col++) {
                            inverses[col] = gf.multiply(inverses[col], support[col]);
                        }
                    }
                    // Gaussian elimination to systematic form.
                    int pivotRow = 0;
                    gauss: while (true) {
                        boolean usePadding = engine.usePadding;
                        // Once every row has its pivot, the columns after the first pkRows are
                        // copied out. Without padding, each row contributes outRowBytes =
                        // ceil((sysN − pkRows) / 8) bytes, starting at byte pkRows / 8. With
                        // padding and tail = pkRows % 8 nonzero, each byte is shifted right by
                        // tail and joined with the next byte's low bits, so the copied columns
                        // start on a byte boundary.
                        if (pivotRow >= pkRows) {
                            if (usePadding) {
                                int tail = pkRows % 8;
                                if (tail == 0) {
                                    System.arraycopy(matrix[rowIndex], (pkRows - 1) / 8, publicMatrix, 0, rowBytes);
                                } else {
                                    int r = 0;
                                    int outPos = 0;
                                    while (r < pkRows) {
                                        int byteIdx = (pkRows - 1) / 8;
                                        int nextPos;
                                        while (true) {
                                            nextPos = outPos + 1;
                                            if (byteIdx >= rowBytes - 1) {
                                                break;
                                            }
                                            byte[] rowData = matrix[r];
                                            int low = (rowData[byteIdx] & 0xff) >>> tail;
                                            byteIdx++;
                                            publicMatrix[outPos] = (byte) (rowData[byteIdx] << 8 - tail | low);
                                            outPos = nextPos;
                                        }
                                        publicMatrix[outPos] = (byte) ((matrix[r][byteIdx] & 0xff) >>> tail);
                                        r++;
                                        outPos = nextPos;
                                    }
                                }
                            } else {
                                int outRowBytes = (sysN - pkRows + 7) / 8;
                                for (int r = 0; r < pkRows; r++) {
                                    System.arraycopy(matrix[r], pkRows / 8, publicMatrix, outRowBytes * r, outRowBytes);
                                }
                            }
                            break;
                        }
                        // Pivot row p tests bit p & 7 of byte p >>> 3, which is the column with
                        // the same index. A finished matrix therefore starts with an identity
                        // block.
                        rowIndex = pivotRow >>> 3;
                        int bitIdx = pivotRow & 7;
                        int current;
                        // With usePivots, when elimination reaches the last 32 rows, the next 64
                        // columns are handled together. A pivot may then come from any of them,
                        // and the chosen columns are swapped into place in both perm and every
                        // matrix row.
                        if (engine.usePivots) {
                            int pivotStart = pkRows - 32;
                            if (pivotRow == pivotStart) {
                                long[] pivotRows = new long[64];
                                long[] pivots = new long[32];
                                byte[] buf = new byte[9];
                                int startByte = pivotStart / 8;
                                int shift = pivotStart % 8;
                                // With padding, column pivotStart need not start a byte. Nine
                                // bytes are read and each is shifted down by shift bits with the
                                // next byte's low bits joined in, which gives a little-endian
                                // 64-bit word whose bit 0 is column pivotStart.
                                if (usePadding) {
                                    for (int r = 0; r < 32; r++) {
                                        for (int x = 0; x < 9; x++) {
                                            buf[x] = matrix[pivotStart + r][startByte + x];
                                        }
                                        int next;
                                        for (int x = 0; x < 8; x = next) {
                                            int low = (buf[x] & 0xff) >> shift;
                                            next = x + 1;
                                            buf[x] = (byte) (low | buf[next] << 8 - shift);
                                        }
                                        pivotRows[r] = ByteUtils.readLongLE(buf, 0);
                                    }
                                } else {
                                    for (int r = 0; r < 32; r++) {
                                        pivotRows[r] = ByteUtils.readLongLE(matrix[pivotStart + r], startByte);
                                    }
                                }
                                int nextRow;
                                // Runs elimination on the 32 extracted words. If rows r through 31
                                // are all zero in these 64 columns, there is no pivot, and the
                                // whole elimination stops without copying anything out.
                                for (int r = 0; r < 32; r = nextRow) {
                                    long acc = pivotRows[r];
                                    int other = r + 1;
                                    nextRow = other;
                                    for (; other < 32; other++) {
                                        acc |= pivotRows[other];
                                    }
                                    if (acc == 0L) {
                                        break gauss;
                                    }
                                    // Counts trailing zeros without branches. Each byte lane of
                                    // sum counts the zero bits below that byte's lowest set bit
                                    // (up to 8). The mask passes a higher lane's count on only
                                    // while every lower lane is all zero, so pivotBit is the index
                                    // of acc's lowest set bit; an acc of binary 1000 gives 3.
                                    long inverted = ~acc;
                                    long ones = 72340172838076673L;
                                    long sum = 0L;
                                    for (int x = 0; x < 8; x++) {
                                        ones &= inverted >>> x;
                                        sum += ones;
                                    }
                                    long highBits = sum & 0x808080808080808L;
                                    long spread = highBits | highBits >>> 1;
                                    long mask = spread | spread >>> 2;
                                    long shifted = sum >>> 8;
                                    long total = sum + (shifted & mask);
                                    for (int x = 2; x < 8; x++) {
                                        mask &= mask >>> 8;
                                        shifted >>>= 8;
                                        total += shifted & mask;
                                    }
                                    int pivotBit = (int) total & 0xff;
                                    pivots[r] = pivotBit;
                                    // Row r first gains each lower row while its pivotBit is still
                                    // clear, since the mask is all ones when that bit is 0. Then
                                    // that bit is cleared from every lower row that has it set.
                                    for (int o = nextRow; o < 32; o++) {
                                        long value = pivotRows[r];
                                        pivotRows[r] = value ^ pivotRows[o] & (value >> pivotBit & 1L) - 1L;
                                    }
                                    for (int o = nextRow; o < 32; o++) {
                                        long value = pivotRows[o];
                                        pivotRows[o] = value ^ pivotRows[r] & -(value >> pivotBit & 1L);
                                    }
                                }
                                int next;
                                // For row r, perm entry pivotStart + pivots[r] is swapped into
                                // pivotStart + r. The mask is set only when (pivots[r] ^ col) − 1
                                // is negative, that is, when col equals pivots[r]. Example:
                                // pivots[0] = 5 swaps the entries at pivotStart and pivotStart +
                                // 5.
                                for (int r = 0; r < 32; r = next) {
                                    next = r + 1;
                                    for (int col = next; col < 64; col++) {
                                        int first = pivotStart + r;
                                        short value = perm[first];
                                        int second = pivotStart + col;
                                        int diff = value ^ perm[second];
                                        long swap = -(((short) pivots[r] ^ (short) col) - 1L >>> 63) & diff;
                                        perm[first] = (short) (value ^ swap);
                                        perm[second] = (short) (swap ^ perm[second]);
                                    }
                                }
                                current = pivotRow;
                                // Applies the same column swaps to every matrix row. For each x
                                // below 32, bits x and pivots[x] of the row's 64-bit window are
                                // exchanged by XORing their difference into both. The window is
                                // then written back, and with padding the edge bytes are
                                // re-spliced so that neighbouring columns outside the window keep
                                // their bits.
                                for (int r = 0; r < pkRows; r++) {
                                    long word;
                                    if (usePadding) {
                                        for (int x = 0; x < 9; x++) {
                                            buf[x] = matrix[r][startByte + x];
                                        }
                                        int nx;
                                        for (int x = 0; x < 8; x = nx) {
                                            int low = (buf[x] & 0xff) >> shift;
                                            nx = x + 1;
                                            buf[x] = (byte) (low | buf[nx] << 8 - shift);
                                        }
                                        word = ByteUtils.readLongLE(buf, 0);
                                    } else {
                                        word = ByteUtils.readLongLE(matrix[r], startByte);
                                    }
                                    for (int x = 0; x < 32; x++) {
                                        int target = (int) pivots[x];
                                        long bit = (word >> x ^ word >> target) & 1L;
                                        word = word ^ bit << target ^ bit << x;
                                    }
                                    if (usePadding) {
                                        ByteUtils.writeLongLE(0, word, buf);
                                        byte[] rowData = matrix[r];
                                        int lastIdx = startByte + 8;
                                        int kept = (rowData[lastIdx] & 0xff) >>> shift << shift;
                                        int topByte = buf[7] & 0xff;
                                        int back = 8 - shift;
                                        rowData[lastIdx] = (byte) (kept | topByte >>> back);
                                        rowData[startByte] = (byte) ((buf[0] & 0xff) << shift | (rowData[startByte] & 0xff) << back >>> back);
                                        for (int x = 7; x >= 1; x--) {
                                            matrix[r][startByte + x] = (byte) ((buf[x] & 0xff) << shift
                                                    | (buf[x - 1] & 0xff) >>> back);
                                        }
                                    } else {
                                        ByteUtils.writeLongLE(startByte, word, matrix[r]);
                                    }
                                }
                            } else {
                                current = pivotRow;
                            }
                        } else {
                            current = pivotRow;
                        }
                        pivotRow = current + 1;
                        // Searches for a pivot without branches. Row current gains each lower row
                        // whose pivot bit differs from its own, so the bit becomes 1 as soon as
                        // any row from current down has it, and it stays 1 afterwards.
                        for (int r = pivotRow; r < pkRows; r++) {
                            byte mask = (byte) -(byte) ((byte) ((byte) (matrix[current][rowIndex] ^ matrix[r][rowIndex]) >> bitIdx) & 1);
                            for (int x = 0; x < rowBytes; x++) {
                                matrix[current][x] ^= matrix[r][x] & mask;
                            }
                        }
                        // If the pivot bit is still clear, no systematic form exists. Elimination
                        // stops, and publicMatrix keeps whatever it held.
                        if ((matrix[current][rowIndex] >> bitIdx & 1) == 0) {
                            break;
                        }
                        // Clears the pivot column from every other row by XORing in the pivot row
                        // wherever that row's bit is set.
                        for (int r = 0; r < pkRows; r++) {
                            if (r != current) {
                                byte mask = (byte) -(byte) ((byte) (matrix[r][rowIndex] >> bitIdx) & 1);
                                for (int x = 0; x < rowBytes; x++) {
                                    matrix[r][x] ^= matrix[current][x] & mask;
                                }
                            }
                        }
                    }
                    break;
                }
                // Equal bits from 31 upward mean that two indices drew the same seed.
                if (sortKeys[position - 1] >> 31 == sortKeys[position] >> 31) {
                    break;
                }
                position++;
            }
            CmcePublicKeyData cmcePublic = new CmcePublicKeyData(publicKeyBytes);
            // keyData is split into: bytes 0 to 31 as delta, 32 to 39 as pivots, then 2·degree
            // bytes of goppaPoly from byte 40, alpha up to the last 32 bytes, and the final 32
            // bytes as secret. With degree 64, goppaPoly ends before byte 168, where alpha begins.
            byte[] delta = copyRange(0, cmce.keyData, 32);
            byte[] pivotBytes = copyRange(32, cmce.keyData, 40);
            int goppaEnd = cmceParameters.degree * 2 + 40;
            byte[] goppaBytes = copyRange(40, cmce.keyData, goppaEnd);
            int alphaStart = cmceParameters.degree * 2 + 40;
            byte[] alpha = copyRange(alphaStart, cmce.keyData, cmce.keyData.length - 32);
            byte[] secretTail = copyRange(cmce.keyData.length - 32, cmce.keyData, cmce.keyData.length);
            CmcePrivateKeyData privateKey = new CmcePrivateKeyData();
            // Every field is stored through cloneBytes, and the record has version 0.
            privateKey.version = 0;
            privateKey.delta = cloneBytes(delta);
            privateKey.pivots = cloneBytes(pivotBytes);
            privateKey.goppaPoly = cloneBytes(goppaBytes);
            privateKey.alpha = cloneBytes(alpha);
            privateKey.secret = cloneBytes(secretTail);
            privateKey.publicKey = cmcePublic;
            return new PrivateKeyData(algorithm, privateKey, attributes, null);
        }
        if (params instanceof XmssPrivateParams) {
            XmssPrivateParams xmss = (XmssPrivateParams) params;
            ObjectId oid = PqcObjectIds.xmss;
            int height = xmss.xmssParams.height;
            AlgorithmId treeAlgorithm = PqcAlgorithmIds.xmssTreeAlgorithm(xmss.treeDigest);
            XmssKeyParamsInfo keyParams = new XmssKeyParamsInfo(height, treeAlgorithm);
            AlgorithmId algorithm = new AlgorithmId(oid, keyParams);
            // The encoding is read as a 4-byte big-endian index, then four fields of
            // treeDigestSize bytes each (secret seed, secret prf, public seed, root), then a
            // serialized tree state that fills the rest. With 32-byte digests the fields start at
            // 4, 36, 68 and 100, and the state starts at 132.
            byte[] encoded = xmss.getEncoded();
            XmssParams xmssParams = xmss.xmssParams;
            int digestSize = xmssParams.treeDigestSize;
            int treeHeight = xmssParams.height;
            int index = (int) readBigEndianLong(encoded, 4);
            // If indexInRange rejects the index for this tree height, the branch stops with
            // IllegalArgumentException before any field is copied.
            if (!indexInRange(treeHeight, index)) {
                throw new IllegalArgumentException("index out of bounds");
            }
            byte[] secretKeySeed = copyOfRange(4, encoded, digestSize);
            int prfPos = 4 + digestSize;
            byte[] secretKeyPrf = copyOfRange(prfPos, encoded, digestSize);
            int seedPos = prfPos + digestSize;
            byte[] publicSeed = copyOfRange(seedPos, encoded, digestSize);
            int rootPos = seedPos + digestSize;
            byte[] root = copyOfRange(rootPos, encoded, digestSize);
            int statePos = rootPos + digestSize;
            byte[] stateBytes = copyOfRange(statePos, encoded, encoded.length - statePos);
            BdsState state;
            try {
                // The state bytes are read back through deserialize with BdsState as the expected
                // class. ClassNotFoundException is rethrown as IOException, and deserialize's own
                // IOExceptions pass through unchanged.
                state = (BdsState) deserialize(stateBytes, BdsState.class);
            } catch (ClassNotFoundException e) {
                throw new IOException("cannot parse BDS: " + e.getMessage());
            }
            int maxIndex = state.maxIndex;
            // maxIndex is stored only when it differs from the full tree's last index, 2^height −
            // 1; height 10 gives 1023.
            XmssPrivateKeyData keyData = maxIndex != (1 << treeHeight) - 1
                    ? new XmssPrivateKeyData(index, secretKeySeed, secretKeyPrf, publicSeed, root, stateBytes, maxIndex)
                    : new XmssPrivateKeyData(index, secretKeySeed, secretKeyPrf, publicSeed, root, stateBytes);
            return new PrivateKeyData(algorithm, keyData, attributes, null);
        }
        if (params instanceof XmssMtPrivateParams) {
            XmssMtPrivateParams xmssMt = (XmssMtPrivateParams) params;
            ObjectId oid = PqcObjectIds.xmssMt;
            XmssMtParams mtParams = xmssMt.xmssMtParams;
            int height = mtParams.height;
            int layers = mtParams.layers;
            AlgorithmId treeAlgorithm = PqcAlgorithmIds.xmssTreeAlgorithm(xmssMt.treeDigest);
            XmssMtKeyParamsInfo keyParams = new XmssMtKeyParamsInfo(height, layers, treeAlgorithm);
            AlgorithmId algorithm = new AlgorithmId(oid, keyParams);
            byte[] encoded = xmssMt.getEncoded();
            XmssMtParams encodedParams = xmssMt.xmssMtParams;
            int digestSize = encodedParams.xmssParams.treeDigestSize;
            int totalHeight = encodedParams.height;
            // The index takes ceil(height / 8) bytes, so height 20 gives 3 bytes, and the four
            // digest-size fields follow straight after it.
            int indexSize = (totalHeight + 7) / 8;
            long index = (int) readBigEndianLong(encoded, indexSize);
            if (!indexInRange(totalHeight, index)) {
                throw new IllegalArgumentException("index out of bounds");
            }
            byte[] secretKeySeed = copyOfRange(indexSize, encoded, digestSize);
            int prfPos = indexSize + digestSize;
            byte[] secretKeyPrf = copyOfRange(prfPos, encoded, digestSize);
            int seedPos = prfPos + digestSize;
            byte[] publicSeed = copyOfRange(seedPos, encoded, digestSize);
            int rootPos = seedPos + digestSize;
            byte[] root = copyOfRange(rootPos, encoded, digestSize);
            int statePos = rootPos + digestSize;
            byte[] stateBytes = copyOfRange(statePos, encoded, encoded.length - statePos);
            BdsStateMap stateMap;
            try {
                // Same pattern as the XMSS branch, with BdsStateMap as the expected class.
                stateMap = (BdsStateMap) deserialize(stateBytes, BdsStateMap.class);
            } catch (ClassNotFoundException e) {
                throw new IOException("cannot parse BDSStateMap: " + e.getMessage());
            }
            long maxIndex = stateMap.maxIndex;
            // The last index is computed with a long shift, so it holds for total heights beyond
            // 31. maxIndex is kept only when it differs from that value.
            XmssMtPrivateKeyData keyData = maxIndex != (1L << totalHeight) - 1L
                    ? new XmssMtPrivateKeyData(index, secretKeySeed, secretKeyPrf, publicSeed, root, stateBytes, maxIndex)
                    : new XmssMtPrivateKeyData(index, secretKeySeed, secretKeyPrf, publicSeed, root, stateBytes);
            return new PrivateKeyData(algorithm, keyData, attributes, null);
        }
        if (params instanceof McElieceCca2PrivateParams) {
            // The code length, dimension, field, Goppa polynomial and permutation go into the key
            // record with the digest's algorithm id; attributes are not passed on.
            McElieceCca2PrivateParams mcEliece = (McElieceCca2PrivateParams) params;
            int n = mcEliece.n;
            int k = mcEliece.k;
            Gf2mField field = mcEliece.field;
            Gf2mPolynomial goppaPoly = mcEliece.goppaPoly;
            Permutation permutation = mcEliece.permutation;
            AlgorithmId digest = PqcAlgorithmIds.mcElieceDigestAlgorithm(mcEliece.digest);
            McElieceCca2PrivateKeyData keyData = new McElieceCca2PrivateKeyData(n, k, field, goppaPoly, permutation, digest);
            ObjectId oid = PqcObjectIds.mcElieceCca2;
            AlgorithmId algorithm = new AlgorithmId(oid);
            return new PrivateKeyData(algorithm, keyData, null, null);
        }
        if (params instanceof FrodoPrivateParams) {
            // This branch, like the Saber and NTRU branches below, wraps a copy of the key bytes
            // as an octet string under the object id registered for its parameter set.
            FrodoPrivateParams frodo = (FrodoPrivateParams) params;
            byte[] keyData = cloneBytes(frodo.keyData);
            FrodoParameters parameters = (FrodoParameters) frodo.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.frodoOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(keyData, 0);
            return new PrivateKeyData(algorithm, octets, attributes, null);
        }
        if (params instanceof SaberPrivateParams) {
            SaberPrivateParams saber = (SaberPrivateParams) params;
            byte[] keyData = cloneBytes(saber.keyData);
            SaberParameters parameters = (SaberParameters) saber.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.saberOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(keyData, 0);
            return new PrivateKeyData(algorithm, octets, attributes, null);
        }
        if (params instanceof NtruPrivateParams) {
            NtruPrivateParams ntru = (NtruPrivateParams) params;
            byte[] keyData = cloneBytes(ntru.keyData);
            NtruParameters parameters = (NtruParameters) ntru.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.ntruOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(keyData, 0);
            return new PrivateKeyData(algorithm, octets, attributes, null);
        }
        if (params instanceof FalconPrivateParams) {
            // Falcon, Kyber and both NTRU Prime branches use the three-argument PrivateKeyData
            // form with no separate public encoding; Falcon and Kyber embed their public part
            // inside the key record instead.
            FalconPrivateParams falcon = (FalconPrivateParams) params;
            FalconParameters parameters = falcon.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.falconOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            FalconPublicKeyData falconPublic = new FalconPublicKeyData(falcon.getPublicKey());
            FalconPrivateKeyData keyData = new FalconPrivateKeyData(falcon.getPolyF(), falcon.getPolyG(), falcon.getPolyBigF(), falconPublic);
            return new PrivateKeyData(algorithm, keyData, attributes);
        }
        if (params instanceof KyberPrivateParams) {
            KyberPrivateParams kyber = (KyberPrivateParams) params;
            KyberParameters parameters = kyber.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.kyberOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            KyberPublicKeyData kyberPublic = new KyberPublicKeyData(kyber.getT(), kyber.getRho());
            KyberPrivateKeyData keyData = new KyberPrivateKeyData(kyber.getS(), kyber.getHpk(), kyber.getNonce(), kyberPublic);
            return new PrivateKeyData(algorithm, keyData, attributes);
        }
        if (params instanceof NtruLPrimePrivateParams) {
            NtruLPrimePrivateParams ntruLPrime = (NtruLPrimePrivateParams) params;
            // Both NTRU Prime private branches store their components as octet strings in a
            // sequence, in the order added. The next branch puts f and ginv ahead of pk.
            Asn1Vector vector = new Asn1Vector();
            vector.add(new OctetString(ntruLPrime.getEnca()));
            vector.add(new OctetString(ntruLPrime.getPk()));
            vector.add(new OctetString(ntruLPrime.getRho()));
            vector.add(new OctetString(ntruLPrime.getHash()));
            NtruLPrimeParameters parameters = ntruLPrime.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.ntruLPrimeOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            Asn1Sequence sequence = new Asn1Sequence(vector, 0);
            return new PrivateKeyData(algorithm, sequence, attributes);
        }
        if (params instanceof SntruPrimePrivateParams) {
            SntruPrimePrivateParams sntruPrime = (SntruPrimePrivateParams) params;
            Asn1Vector vector = new Asn1Vector();
            vector.add(new OctetString(sntruPrime.getF()));
            vector.add(new OctetString(sntruPrime.getGinv()));
            vector.add(new OctetString(sntruPrime.getPk()));
            vector.add(new OctetString(sntruPrime.getRho()));
            vector.add(new OctetString(sntruPrime.getHash()));
            SntruPrimeParameters parameters = sntruPrime.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.sntruPrimeOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            Asn1Sequence sequence = new Asn1Sequence(vector, 0);
            return new PrivateKeyData(algorithm, sequence, attributes);
        }
        if (params instanceof DilithiumPrivateParams) {
            DilithiumPrivateParams dilithium = (DilithiumPrivateParams) params;
            // The Dilithium sequence starts with version 0, followed by rho, K, tr, s1, s2 and t0
            // as bit strings. The public encoding, rho followed by t1, is passed as the fourth
            // argument.
            Asn1Vector vector = new Asn1Vector();
            vector.add(new Asn1Integer(0L));
            vector.add(new BitString(dilithium.getRho(), 0, (byte) 0));
            vector.add(new BitString(dilithium.getK(), 0, (byte) 0));
            vector.add(new BitString(dilithium.getTr(), 0, (byte) 0));
            vector.add(new BitString(dilithium.getS1(), 0, (byte) 0));
            vector.add(new BitString(dilithium.getS2(), 0, (byte) 0));
            vector.add(new BitString(dilithium.getT0(), 0, (byte) 0));
            DilithiumParameters parameters = dilithium.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.dilithiumOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            DilithiumPublicParams publicParams = dilithium.getPublicKeyParams();
            Asn1Sequence sequence = new Asn1Sequence(vector, 0);
            byte[] publicEncoded = concatBytes(publicParams.rho, publicParams.t1);
            return new PrivateKeyData(algorithm, sequence, attributes, publicEncoded);
        }
        if (params instanceof BikePrivateParams) {
            BikePrivateParams bike = (BikePrivateParams) params;
            BikeParameters parameters = bike.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.bikeOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            // The BIKE key is h0, h1 and sigma joined in that order.
            byte[] encoded = concatThreeBytes(bike.h0, bike.h1, bike.sigma);
            OctetString octets = new OctetString(encoded);
            return new PrivateKeyData(algorithm, octets, attributes);
        }
        if (params instanceof HqcPrivateParams) {
            HqcPrivateParams hqc = (HqcPrivateParams) params;
            HqcParameters parameters = hqc.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.hqcOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            byte[] encoded = hqc.getEncoded();
            OctetString octets = new OctetString(encoded);
            return new PrivateKeyData(algorithm, octets, attributes);
        }
        // Rainbow is the last class tested, so any other params, null included, ends here.
        if (!(params instanceof RainbowPrivateParams)) {
            throw new IOException("key parameters not recognized");
        }
        RainbowPrivateParams rainbow = (RainbowPrivateParams) params;
        RainbowParameters parameters = rainbow.getParameters();
        ObjectId oid = (ObjectId) PqcAlgorithmIds.rainbowOids.get(parameters);
        AlgorithmId algorithm = new AlgorithmId(oid);
        byte[] encoded = rainbow.getEncoded();
        OctetString octets = new OctetString(encoded);
        return new PrivateKeyData(algorithm, octets, attributes);
    }

    /**
     * Mirrors createPrivateKeyInfo for public parameters. The first matching class decides the
     * algorithm id, and the key is copied and wrapped as raw bytes, an octet string or a key
     * record. An unmatched params, null included, throws IOException after the Rainbow test.
     */
    public static PublicKeyData createSubjectPublicKeyInfo(KeyParams params) throws IOException {
        if (params instanceof QTeslaPublicParams) {
            QTeslaPublicParams qTesla = (QTeslaPublicParams) params;
            AlgorithmId algorithm = PqcAlgorithmIds.qTeslaAlgorithm(qTesla.securityCategory);
            byte[] keyData = cloneBytes(qTesla.keyData);
            return new PublicKeyData(algorithm, keyData);
        }
        if (params instanceof Sphincs256PublicParams) {
            Sphincs256PublicParams sphincs = (Sphincs256PublicParams) params;
            ObjectId oid = PqcObjectIds.sphincs256;
            AlgorithmId treeAlgorithm = PqcAlgorithmIds.sphincs256TreeAlgorithm(sphincs.treeDigest);
            Sphincs256KeyParamsInfo keyParams = new Sphincs256KeyParamsInfo(treeAlgorithm);
            AlgorithmId algorithm = new AlgorithmId(oid, keyParams);
            byte[] keyData = cloneBytes(sphincs.keyData);
            return new PublicKeyData(algorithm, keyData);
        }
        if (params instanceof NewHopePublicParams) {
            NewHopePublicParams newHope = (NewHopePublicParams) params;
            ObjectId oid = PqcObjectIds.newHope;
            AlgorithmId algorithm = new AlgorithmId(oid);
            byte[] publicData = cloneBytes(newHope.publicData);
            return new PublicKeyData(algorithm, publicData);
        }
        if (params instanceof LmsPublicParams) {
            LmsPublicParams lms = (LmsPublicParams) params;
            // Uses the same 0, 0, 0, 1 level prefix as the private LMS branch, placed before the
            // LMS encoding.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write((byte) 0);
            stream.write((byte) 0);
            stream.write((byte) 0);
            stream.write((byte) 1);
            try {
                stream.write(lms.getEncoded());
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            byte[] encoded = stream.toByteArray();
            ObjectId oid = HashSigObjectIds.hssLmsHashSig;
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(encoded, 0);
            return new PublicKeyData(algorithm, octets);
        }
        if (params instanceof HssPublicParams) {
            HssPublicParams hss = (HssPublicParams) params;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The level count goes big-endian ahead of the top LMS public key's encoding.
            int levels = hss.levels;
            stream.write((byte) (levels >>> 24));
            stream.write((byte) (levels >>> 16));
            stream.write((byte) (levels >>> 8));
            stream.write((byte) levels);
            LmsPublicParams lmsPublic = hss.lmsPublicKey;
            try {
                stream.write(lmsPublic.getEncoded());
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            byte[] encoded = stream.toByteArray();
            ObjectId oid = HashSigObjectIds.hssLmsHashSig;
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(encoded, 0);
            return new PublicKeyData(algorithm, octets);
        }
        if (params instanceof SphincsPlusPublicParams) {
            SphincsPlusPublicParams sphincsPlus = (SphincsPlusPublicParams) params;
            byte[] encoded = sphincsPlus.getEncoded();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.sphincsPlusOids.get((SphincsPlusParameters) sphincsPlus.parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(encoded, 0);
            return new PublicKeyData(algorithm, octets);
        }
        if (params instanceof CmcePublicParams) {
            CmcePublicParams cmce = (CmcePublicParams) params;
            byte[] keyData = cloneBytes(cmce.keyData);
            CmceParameters parameters = (CmceParameters) cmce.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.cmceOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            return new PublicKeyData(algorithm, keyData);
        }
        if (params instanceof XmssPublicParams) {
            XmssPublicParams xmss = (XmssPublicParams) params;
            byte[] publicSeed = copyBytes(xmss.publicSeed);
            byte[] root = copyBytes(xmss.root);
            byte[] encoded = xmss.getEncoded();
            // An encoding longer than seed plus root carries more than those two fields, so it is
            // kept whole under the AltXmssObjectIds id. Otherwise the key is written as a
            // seed-and-root record under the PqcObjectIds id, with height and tree digest as
            // parameters.
            if (encoded.length > publicSeed.length + root.length) {
                ObjectId oid = AltXmssObjectIds.xmss;
                AlgorithmId algorithm = new AlgorithmId(oid);
                OctetString octets = new OctetString(encoded, 0);
                return new PublicKeyData(algorithm, octets);
            }
            ObjectId oid = PqcObjectIds.xmss;
            int height = xmss.xmssParams.height;
            AlgorithmId treeAlgorithm = PqcAlgorithmIds.xmssTreeAlgorithm(xmss.treeDigest);
            XmssKeyParamsInfo keyParams = new XmssKeyParamsInfo(height, treeAlgorithm);
            AlgorithmId algorithm = new AlgorithmId(oid, keyParams);
            XmssPublicKeyData keyData = new XmssPublicKeyData(publicSeed, root);
            return new PublicKeyData(algorithm, keyData);
        }
        if (params instanceof XmssMtPublicParams) {
            XmssMtPublicParams xmssMt = (XmssMtPublicParams) params;
            byte[] publicSeed = copyBytes(xmssMt.publicSeed);
            byte[] rootValue = xmssMt.root;
            byte[] root = copyBytes(rootValue);
            byte[] encoded = xmssMt.toByteArray();
            // Uses the same length test as the XMSS branch. The parameters add layers, and fresh
            // copies of seed and root go into the record.
            if (encoded.length > publicSeed.length + root.length) {
                ObjectId oid = AltXmssObjectIds.xmssMt;
                AlgorithmId algorithm = new AlgorithmId(oid);
                OctetString octets = new OctetString(encoded, 0);
                return new PublicKeyData(algorithm, octets);
            }
            ObjectId oid = PqcObjectIds.xmssMt;
            XmssMtParams mtParams = xmssMt.xmssMtParams;
            int height = mtParams.height;
            AlgorithmId treeAlgorithm = PqcAlgorithmIds.xmssTreeAlgorithm(xmssMt.treeDigest);
            int layers = mtParams.layers;
            XmssMtKeyParamsInfo keyParams = new XmssMtKeyParamsInfo(height, layers, treeAlgorithm);
            AlgorithmId algorithm = new AlgorithmId(oid, keyParams);
            byte[] seedCopy = copyBytes(xmssMt.publicSeed);
            byte[] rootCopy = copyBytes(rootValue);
            XmssMtPublicKeyData keyData = new XmssMtPublicKeyData(seedCopy, rootCopy);
            return new PublicKeyData(algorithm, keyData);
        }
        if (params instanceof McElieceCca2PublicParams) {
            McElieceCca2PublicParams mcEliece = (McElieceCca2PublicParams) params;
            int n = mcEliece.n;
            AlgorithmId digest = PqcAlgorithmIds.mcElieceDigestAlgorithm(mcEliece.digest);
            int t = mcEliece.t;
            Gf2Matrix matrix = mcEliece.matrix;
            McElieceCca2PublicKeyData keyData = new McElieceCca2PublicKeyData(n, t, matrix, digest);
            ObjectId oid = PqcObjectIds.mcElieceCca2;
            AlgorithmId algorithm = new AlgorithmId(oid);
            return new PublicKeyData(algorithm, keyData);
        }
        if (params instanceof FrodoPublicParams) {
            FrodoPublicParams frodo = (FrodoPublicParams) params;
            byte[] keyData = cloneBytes(frodo.keyData);
            FrodoParameters parameters = (FrodoParameters) frodo.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.frodoOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(keyData, 0);
            return new PublicKeyData(algorithm, octets);
        }
        if (params instanceof SaberPublicParams) {
            SaberPublicParams saber = (SaberPublicParams) params;
            byte[] keyData = cloneBytes(saber.keyData);
            SaberParameters parameters = (SaberParameters) saber.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.saberOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(keyData, 0);
            // The Saber public key is wrapped in a one-element sequence that holds the octet
            // string, unlike the plain octet strings of the neighbouring branches.
            Asn1Sequence sequence = new Asn1Sequence(octets, 0);
            sequence.contentsLength = -1;
            return new PublicKeyData(algorithm, sequence);
        }
        if (params instanceof PicnicPublicParams) {
            PicnicPublicParams picnic = (PicnicPublicParams) params;
            byte[] keyData = cloneBytes(picnic.keyData);
            ObjectId oid = (ObjectId) PqcAlgorithmIds.picnicOids.get((PicnicParameters) picnic.parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(keyData, 0);
            return new PublicKeyData(algorithm, octets);
        }
        if (params instanceof NtruPublicParams) {
            NtruPublicParams ntru = (NtruPublicParams) params;
            byte[] keyData = cloneBytes(ntru.keyData);
            ObjectId oid = (ObjectId) PqcAlgorithmIds.ntruOids.get((NtruParameters) ntru.parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(keyData, 0);
            return new PublicKeyData(algorithm, octets);
        }
        if (params instanceof FalconPublicParams) {
            FalconPublicParams falcon = (FalconPublicParams) params;
            byte[] keyData = cloneBytes(falcon.keyData);
            FalconParameters parameters = (FalconParameters) falcon.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.falconOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            // The header byte precedes the raw key.
            byte[] encoded = new byte[keyData.length + 1];
            // The header is the parameter set's logN, so a key of n bytes encodes to n + 1 bytes.
            encoded[0] = (byte) parameters.logN;
            System.arraycopy(keyData, 0, encoded, 1, keyData.length);
            return new PublicKeyData(algorithm, encoded);
        }
        if (params instanceof KyberPublicParams) {
            KyberPublicParams kyber = (KyberPublicParams) params;
            KyberParameters parameters = (KyberParameters) kyber.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.kyberOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            // The Kyber public encoding is t followed by rho, passed as raw bytes rather than an
            // octet string.
            byte[] encoded = concatBytes(kyber.t, kyber.rho);
            return new PublicKeyData(algorithm, encoded);
        }
        if (params instanceof NtruLPrimePublicParams) {
            NtruLPrimePublicParams ntruLPrime = (NtruLPrimePublicParams) params;
            // The output has the parameter set's publicKeySize: seed comes first and encodedA
            // follows it directly. Bytes after both stay zero. If the two together are longer than
            // publicKeySize, arraycopy throws IndexOutOfBoundsException.
            byte[] encoded = new byte[((NtruLPrimeParameters) ntruLPrime.parameters).publicKeySize];
            byte[] seed = ntruLPrime.seed;
            System.arraycopy(seed, 0, encoded, 0, seed.length);
            byte[] encodedA = ntruLPrime.encodedA;
            System.arraycopy(encodedA, 0, encoded, seed.length, encodedA.length);
            ObjectId oid = (ObjectId) PqcAlgorithmIds.ntruLPrimeOids.get((NtruLPrimeParameters) ntruLPrime.parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(encoded, 0);
            return new PublicKeyData(algorithm, octets);
        }
        if (params instanceof SntruPrimePublicParams) {
            SntruPrimePublicParams sntruPrime = (SntruPrimePublicParams) params;
            byte[] keyData = cloneBytes(sntruPrime.keyData);
            ObjectId oid = (ObjectId) PqcAlgorithmIds.sntruPrimeOids.get((SntruPrimeParameters) sntruPrime.parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            OctetString octets = new OctetString(keyData, 0);
            return new PublicKeyData(algorithm, octets);
        }
        if (params instanceof DilithiumPublicParams) {
            DilithiumPublicParams dilithium = (DilithiumPublicParams) params;
            DilithiumParameters parameters = (DilithiumParameters) dilithium.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.dilithiumOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            byte[] encoded = concatBytes(dilithium.rho, dilithium.t1);
            return new PublicKeyData(algorithm, encoded);
        }
        if (params instanceof BikePublicParams) {
            BikePublicParams bike = (BikePublicParams) params;
            byte[] keyData = cloneBytes(bike.keyData);
            BikeParameters parameters = (BikeParameters) bike.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.bikeOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            return new PublicKeyData(algorithm, keyData);
        }
        if (params instanceof HqcPublicParams) {
            HqcPublicParams hqc = (HqcPublicParams) params;
            byte[] keyData = cloneBytes(hqc.keyData);
            HqcParameters parameters = (HqcParameters) hqc.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.hqcOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            return new PublicKeyData(algorithm, keyData);
        }
        if (!(params instanceof RainbowPublicParams)) {
            throw new IOException("key parameters not recognized");
        }
        RainbowPublicParams rainbow = (RainbowPublicParams) params;
        byte[] encoded;
        // Any version other than 1 encodes the public seed followed by Q1, Q2, Q3, Q5 and Q6, in
        // that order, each through encodeMatrix with its own flag. Version 1 encodes only the
        // classic matrix.
        if (((RainbowParameters) rainbow.parameters).version != 1) {
            encoded = concatBytes(concatBytes(concatBytes(concatBytes(concatBytes(rainbow.publicSeed,
                    ByteUtils.encodeMatrix(rainbow.matrixQ1, false)),
                    ByteUtils.encodeMatrix(rainbow.matrixQ2, true)), ByteUtils.encodeMatrix(rainbow.matrixQ3, false)),
                    ByteUtils.encodeMatrix(rainbow.matrixQ5, true)), ByteUtils.encodeMatrix(rainbow.matrixQ6, true));
        } else {
            encoded = ByteUtils.encodeMatrix(rainbow.classicMatrix, true);
        }
        ObjectId oid = (ObjectId) PqcAlgorithmIds.rainbowOids.get((RainbowParameters) rainbow.parameters);
        AlgorithmId algorithm = new AlgorithmId(oid);
        OctetString octets = new OctetString(encoded, 0);
        return new PublicKeyData(algorithm, octets);
    }

    /**
     * Reads exactly one object through a RestrictedObjectInputStream built for the expected type.
     * It throws IOException when bytes remain after that object or when the object is not an
     * instance of type, so a caller gets either a value of that type or an exception.
     */
    public static Object deserialize(byte[] data, Class type) throws IOException, ClassNotFoundException {
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        ObjectInputStream stream = new RestrictedObjectInputStream(type, input);
        Object value = stream.readObject();
        if (stream.available() != 0) {
            throw new IOException("unexpected data found at end of ObjectInputStream");
        }
        if (!type.isInstance(value)) {
            throw new IOException("unexpected class found in ObjectInputStream");
        }
        return value;
    }

    public static TaggedValue createTaggedValue(int tag, EncodableValue value) {
        return new TaggedValue(4, value.toBytes());
    }

    /**
     * Builds a 24-byte answer in two keyed-digest rounds. A HmacDigest keyed with magic, run over
     * the upper-cased username and then the upper-cased domain, yields the user session key. A
     * second HmacDigest keyed with that key, run over challenge and then clientEntropy, fills
     * bytes 0 to 15. Bytes 16 to 23 are the first 8 bytes of clientEntropy, so clientEntropy must
     * hold at least 8 bytes. Any failure leaves unchanged through sneakyThrow.
     */
    public static byte[] buildChallengeResponse(String domain, String username, byte[] magic, byte[] challenge,
                                                byte[] clientEntropy) {
        try {
            byte[] response = new byte[24];
            MessageDigest md5 = new HmacDigest(magic);
            // Only the user name and the domain are upper-cased, and both are encoded with
            // NameDecoder.CHARSET. Changing either the case or the charset changes the session key
            // and every answer built from it.
            String upperUser = username.toUpperCase();
            Charset charset = NameDecoder.CHARSET;
            md5.update(NameDecoder.encodeString(upperUser, charset));
            md5.update(NameDecoder.encodeString(domain.toUpperCase(), charset));
            byte[] userSessionKey = md5.digest();

            MessageDigest sessionDigest = new HmacDigest(userSessionKey);
            sessionDigest.update(challenge);
            sessionDigest.update(clientEntropy);
            sessionDigest.digest(response, 0, 16);
            System.arraycopy(clientEntropy, 0, response, 16, 8);
            return response;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Hashes the password's NameDecoder.CHARSET encoding with the digest that
     * CipherFactory.newDigest returns. A null password throws NullPointerException before any
     * digest is created, while an empty password is still hashed.
     */
    public static byte[] passwordDigest(String password) {
        if (password == null)
            throw new NullPointerException(
                    "Password parameter is required");
        MessageDigest passwordDigest = CipherFactory.newDigest();
        passwordDigest.update(NameDecoder.encodeString(password, NameDecoder.CHARSET));
        return passwordDigest.digest();
    }

    /**
     * Turns the password into a 24-byte answer in three steps. The OEM encoding is cut or
     * zero-padded to 14 bytes. Its two 7-byte halves each key an encryption of lmMagic into the
     * first 16 bytes of a 21-byte hash, whose last 5 bytes stay zero. Then that hash's three
     * 7-byte parts each key an encryption of challenge into 8 bytes of the result.
     */
    public static byte[] challengeResponse(UnknownKeyHolder ncontext, String password,
                                           byte[] challenge) {
        byte[] paddedPassword = new byte[14];
        byte[] uppercaseHash = new byte[21];
        byte[] caseInsensitiveResponse = new byte[24];

        byte[] oemPassword = NameDecoder.encodeOem(password,
                ncontext.getConfig());

        // At most 14 OEM bytes are copied: a 20-byte encoding keeps only its first 14 bytes, and a
        // shorter one leaves trailing zeros.
        System.arraycopy(oemPassword, 0, paddedPassword, 0, oemPassword.length <= 14 ? oemPassword.length : 14);

        desEncryptBlocks(paddedPassword, lmMagic, uppercaseHash);

        desEncryptBlocks(uppercaseHash, challenge, caseInsensitiveResponse);
        return (caseInsensitiveResponse);
    }

    /**
     * Splits keyex into keyex.length / 7 whole 7-byte keys and ignores any shorter remainder. For
     * key i, it writes the 8-byte encryption of challenge to output bytes 8i through 8i + 7, so 14
     * key bytes fill 16 output bytes and 21 fill 24. output needs room for 8 bytes per key.
     * Failures are rethrown unchanged through sneakyThrow.
     */
    public static void desEncryptBlocks(byte[] keyex, byte[] challenge, byte[] output) {
        try {
            byte[] block7 = new byte[7];
            byte[] block8 = new byte[8];
            for (int i = 0; i < keyex.length / 7; i++) {
                System.arraycopy(keyex, i * 7, block7, 0, 7);
                CipherFactory.newBlockCipher(block7).update(challenge, 0, challenge.length, block8);
                System.arraycopy(block8, 0, output, i * 8, 8);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * XORs two matrices element by element, which is addition when entries are field elements of
     * characteristic 2. Shape is compared by row count and first-row length. An empty m1 fails
     * when m1[0] is read.
     */
    public static short[][] addMatrices(short[][] m1, short[][] m2) {
        if (m1.length != m2.length || m1[0].length != m2[0].length) {
            throw new RuntimeException("Addition is not possible!");
        }
        short[][] m3 = new short[m1.length][m1[0].length];
        for (int i = 0; i < m1.length; i++) {
            for (int j = 0; j < m1[0].length; j++) {
                m3[i][j] = (short) (m1[i][j] ^ m2[i][j]);
            }
        }

        return m3;
    }

    /**
     * For a square m, returns m XORed with transposeMatrix(m). With a true transpose the result is
     * symmetric with a zero diagonal, since m[i][i] ^ m[i][i] = 0; for [[1,2],[3,4]] it is
     * [[0,1],[1,0]].
     */
    public static short[][] squareMatrixCheck(short[][] m) {
        if (m.length != m[0].length) {
            throw new RuntimeException("Addition is not possible!");
        }
        return addMatrices(m, transposeMatrix(m));
    }

    /**
     * Returns true when a and b are the same reference (both null included), otherwise only when
     * both are non-null and a.equals(b). One null and one non-null give false.
     */
    public static boolean equalsNullSafe(Object a, ByteResult b) {
        return a == b || (a != null && b != null && a.equals(b));
    }

    /**
     * Multiplies matrices over the field in GaloisFieldTables.multTable. Each term is a table
     * lookup kept to its low 8 bits, and terms are summed with XOR. Entries must be valid table
     * indices. m3 has m1's row count and m2's column count.
     */
    public static short[][] multiplyMatrices(short[][] m1,
                                             short[][] m2) {
        if (m1[0].length != m2.length) {
            throw new RuntimeException("Multiplication is not possible!");
        }
        short temp = 0;
        short[][] m3 = new short[m1.length][m2[0].length];
        for (int i = 0; i < m1.length; i++) {
            for (int j = 0; j < m2.length; j++) {
                for (int k = 0; k < m2[0].length; k++) {
                    temp = (short) (GaloisFieldTables.multTable[m1[i][j]][m2[j][k]] & 0xff);
                    m3[i][k] ^= temp;
                }
            }
        }

        return m3;
    }

    /**
     * Computes m4[i][k][l] = m3[i][k][l] XOR the sum over j of m1[i][j]·m2[j][k][l], with products
     * from the table and sums by XOR, so m3 is added after the product and is not itself changed.
     * m2 must have one slice per column of m1, m3 one per row of m1, and m2 and m3 must share
     * their two inner dimensions.
     */
    public static short[][][] multiplyTensors(short[][] m1, short[][][] m2, short[][][] m3) {
        if (m2[0].length != m3[0].length || m2[0][0].length != m3[0][0].length
                || m2.length != m1[0].length || m3.length != m1.length) {
            throw new RuntimeException("Multiplication not possible!");
        }
        short[][][] m4 = new short[m3.length][m3[0].length][m3[0][0].length];
        short temp = 0;
        for (int k = 0; k < m2[0].length; k++) {
            for (int l = 0; l < m2[0][0].length; l++) {
                for (int i = 0; i < m1.length; i++) {
                    for (int j = 0; j < m1[0].length; j++) {
                        temp = (short) (GaloisFieldTables.multTable[m1[i][j]][m2[j][k][l]] & 0xff);
                        m4[i][k][l] ^= temp;
                    }
                    m4[i][k][l] = (short) (m3[i][k][l] ^ m4[i][k][l]);
                }
            }
        }

        return m4;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked and erased, so the original Throwable is
        // thrown as it is. Callers write "throw sneakyThrow(t)" only to satisfy the compiler,
        // because the method never returns normally.
        throw (T) thrown;
    }
}
