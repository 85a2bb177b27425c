package ua.quamedex.app.search2;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.quamedex.app.MainActivity;

/**
 * Stateless helpers for diagnostics, title parsing, byte packing and key encoding are static. An
 * instance carries only `variant` and does field arithmetic: variant 0 works on 12-bit elements,
 * and any other value works on 13-bit elements (see the loop bounds in multiply and the folds in
 * reduce).
 */
public final class TzDiagnosticsUtil {
    private static final String DIAGNOSTIC_ENDPOINT = "https://brightwave.example/tzsearch/diagnostics.php";

    private static final String AUTH_V2_KEY_PREFS = "auth_v2_key_material";

    /**
     * Set lazily by getKeyMaterial; read and written only inside AUTH_V2_KEY_LOCK there.
     */
    public static AiAnswerCallback keyMaterial;

    public static String cachedKeyId = "";

    /**
     * Guards keyMaterial and cachedKeyId together so the log line and the cached id stay in step.
     */
    public static final Object AUTH_V2_KEY_LOCK = new Object();

    // Plaintext block that is DES-encrypted with the password halves.
    public static final byte[] lmMagic = {75, 71, 83, 33, 64, 35, 36, 37};

    public static final byte[] fullMaskBlock = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    };

    /**
     * 0 selects the 12-bit field arithmetic; any other value selects the 13-bit one.
     */
    public final int variant;

    public TzDiagnosticsUtil(int variant) {
        this.variant = variant;
    }

    /**
     * Copies all of src into dest at offset. Null src or a negative offset throws before anything
     * is written, and an overlong src throws instead of truncating.
     */
    public static void copyInto(int offset, byte[] dest, byte[] src) {
        if (src == null) {
            throw new NullPointerException("src == null");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset hast to be >= 0");
        }
        if (src.length + offset > dest.length) {
            throw new IllegalArgumentException("src length + offset must not be greater than size of destination");
        }
        for (int i = 0; i < src.length; i++) {
            dest[offset + i] = src[i];
        }
    }

    /**
     * Lists services that handle the recognition action. Entries without serviceInfo are skipped,
     * and a label that fails to load becomes "".
     */
    public static JSONArray queryRecognitionServices(MainActivity act) throws JSONException {
        JSONArray out = new JSONArray();
        PackageManager pm = act.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent("android.speech.RecognitionService"),
                PackageManager.GET_META_DATA);
        for (ResolveInfo info : services) {
            if (info.serviceInfo == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("package", info.serviceInfo.packageName);
            item.put("name", info.serviceInfo.name);
            item.put("exported", info.serviceInfo.exported);
            item.put("permission", info.serviceInfo.permission == null ? "" : info.serviceInfo.permission);
            item.put("component", info.serviceInfo.packageName + "/" + info.serviceInfo.name);
            try {
                CharSequence label = info.loadLabel(pm);
                item.put("label", label == null ? "" : label.toString());
            } catch (Exception ignored) {
                item.put("label", "");
            }
            out.put(item);
        }
        return out;
    }

    /**
     * The third argument is an exclusive end index. When it runs past data, the copy is padded
     * with zeros. Example: (2, {1, 2, 3}, 6) gives {3, 0, 0, 0}. A `from` beyond data.length makes
     * the copy length negative, and arraycopy throws.
     */
    public static byte[] copyRange(int from, byte[] data, int to) {
        int length = to - from;
        if (length < 0) {
            StringBuffer buffer = new StringBuffer().append(from).append(" > ").append(to);
            throw new IllegalArgumentException(buffer.toString());
        }
        byte[] copy = new byte[length];
        System.arraycopy(data, from, copy, 0, Math.min(data.length - from, length));
        return copy;
    }

    /**
     * Despite the name, this returns the remainder of a divided by b as binary polynomials.
     * Example: 11 (x^3 + x + 1) mod 3 (x + 1) gives 1. b == 0 prints an error and returns 0, and a
     * == 0 returns 0.
     */
    public static int gfDivide(int a, int b) {
        if (b == 0) {
            System.err.println("Error: to be divided by 0");
            return 0;
        }
        // Each step XORs b, aligned to a's top bit, into a, which clears that top bit; the loop
        // ends once a's degree drops below b's.
        while (highestBitIndex(a) >= highestBitIndex(b)) {
            a = a
                    ^ (b << (highestBitIndex(a) - highestBitIndex(b)));
        }
        return a;
    }

    /**
     * Counts matches that do not overlap. Example: "aaaa" with marker "aa" gives 2. An empty text
     * or marker gives 0.
     */
    public static int countOccurrences(String text, String marker) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(marker)) {
            return 0;
        }
        int count = 0;
        int pos = 0;
        while (true) {
            pos = text.indexOf(marker, pos);
            if (pos < 0) {
                break;
            }
            count++;
            pos += marker.length();
        }
        return count;
    }

    /**
     * Drops every entry whose variant equals the new tool's, then appends the new tool. A
     * replacement moves to the end of the list.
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
     * Maps each private-key params class to an algorithm id plus key body. Byte arrays are copied
     * with cloneBytes before being wrapped where the branch does so.
     */
    public static PrivateKeyData createPrivateKeyInfo(KeyParams params, AttributeSet attributes) throws IOException {
        if (params instanceof QTeslaPrivateParams) {
            QTeslaPrivateParams qTesla = (QTeslaPrivateParams) params;
            AlgorithmId algorithm = PqcAlgorithmIds.qTeslaAlgorithm(qTesla.securityCategory);
            byte[] secret = cloneBytes(qTesla.keyData);
            OctetString octets = new OctetString(secret, 0);
            return new PrivateKeyData(algorithm, octets, attributes, null);
        }
        if (params instanceof Sphincs256PrivateParams) {
            Sphincs256PrivateParams sphincs = (Sphincs256PrivateParams) params;
            ObjectId oid = PqcObjectIds.sphincs256;
            AlgorithmId treeAlgorithm = PqcAlgorithmIds.sphincs256TreeAlgorithm(sphincs.treeDigest);
            Sphincs256KeyParamsInfo keyParams = new Sphincs256KeyParamsInfo(treeAlgorithm);
            AlgorithmId algorithm = new AlgorithmId(oid, keyParams);
            byte[] keyData = cloneBytes(sphincs.keyData);
            OctetString octets = new OctetString(keyData, 0);
            // Sphincs256, NewHope and McEliece private infos pass null for attributes even when
            // some are given.
            return new PrivateKeyData(algorithm, octets, null, null);
        }
        if (params instanceof NewHopePrivateParams) {
            NewHopePrivateParams newHope = (NewHopePrivateParams) params;
            ObjectId oid = PqcObjectIds.newHope;
            AlgorithmId algorithm = new AlgorithmId(oid);
            short[] secretData = cloneShorts(newHope.secretData);
            // Each short becomes two bytes, low byte first. Example: 0x1234 is written as 0x34,
            // 0x12.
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
            byte level3 = (byte) 1;
            stream.write(level3);
            try {
                stream.write(lms.getEncoded());
            } catch (Exception e) {
                String message = e.getMessage();
                throw new RuntimeException(message, e);
            }
            // The private and public encodings carry the same 4-byte big-endian prefix of 1.
            byte[] encoded = stream.toByteArray();
            ByteArrayOutputStream publicStream = new ByteArrayOutputStream();
            publicStream.write(level0);
            publicStream.write(level1);
            publicStream.write(level2);
            publicStream.write(level3);
            LmsPublicParams publicParams = lms.getPublicKey();
            try {
                publicStream.write(publicParams.getEncoded());
            } catch (Exception e) {
                String message = e.getMessage();
                throw new RuntimeException(message, e);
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
            int levels = hss.levels;
            // The level count as a 32-bit big-endian value. Example: 2 is written as 00 00 00 02.
            stream.write((byte) (levels >>> 24));
            stream.write((byte) (levels >>> 16));
            stream.write((byte) (levels >>> 8));
            stream.write((byte) levels);
            try {
                stream.write(hss.getEncoded());
            } catch (Exception e) {
                String message = e.getMessage();
                throw new RuntimeException(message, e);
            }
            byte[] encoded = stream.toByteArray();
            ByteArrayOutputStream publicStream = new ByteArrayOutputStream();
            int publicLevels = hss.levels;
            publicStream.write((byte) (publicLevels >>> 24));
            publicStream.write((byte) (publicLevels >>> 16));
            publicStream.write((byte) (publicLevels >>> 8));
            publicStream.write((byte) publicLevels);
            LmsPublicParams publicParams;
            // The first LMS key is read while holding the lock on hss.
            synchronized (hss) {
                publicParams = ((LmsPrivateParams) hss.keys.get(0)).getPublicKey();
            }
            try {
                publicStream.write(publicParams.getEncoded());
            } catch (Exception e) {
                String message = e.getMessage();
                throw new RuntimeException(message, e);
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
            SphincsPlusPrivateKeyData privateKey = new SphincsPlusPrivateKeyData();
            // The structure is written with version 0; the public part is embedded through
            // SphincsPlusPublicKeyData.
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
        // This branch reads the Cmce secret key as a 32-byte delta, then 8 pivot bytes, then 2 *
        // degree Goppa bytes from offset 40, then alpha, then a trailing 32-byte value. The slices
        // at the end of the branch follow the same offsets.
        if (params instanceof CmcePrivateParams) {
            CmcePrivateParams cmce = (CmcePrivateParams) params;
            CmceParameters cmceParameters = (CmceParameters) cmce.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.cmceOids.get(cmceParameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            // Rebuild the public matrix from the private key.
            CmceEngine engine = ((CmceParameters) cmce.parameters).engine;
            byte[] publicKeyBytes = new byte[engine.getPublicKeySize()];
            byte[] publicMatrix = new byte[engine.getPublicKeySize()];
            int gfBits = engine.gfBits;
            int fieldSize = 1 << gfBits;
            short[] perm = new short[fieldSize];
            int[] permSeeds = new int[fieldSize];
            int sysN = engine.sysN;
            int rowBytes = sysN / 8;
            int seedBytes = fieldSize * 4;
            int expandedLength = seedBytes + rowBytes;
            byte[] expanded = new byte[expandedLength];
            // seedOffset equals rowBytes - 32 - irrBytes, so the permutation seeds are the
            // fieldSize * 4 SHAKE bytes starting there.
            int seedOffset = expandedLength - 32 - engine.irrBytes - seedBytes;
            ShakeDigest shake = new ShakeDigest(256);
            // The hash input is one prefix byte (64) followed by the first 32 key bytes, the delta
            // part.
            shake.updateByte((byte) 64);
            byte[] secret = cmce.keyData;
            shake.updateRange(0, secret, 32);
            shake.doFinalOutput(0, expanded, expandedLength);
            for (int k = 0; k < fieldSize; k++) {
                // Each seed is a little-endian 32-bit word, one per field element, in element
                // order.
                permSeeds[k] = ByteUtils.readIntLE(expanded, k * 4 + seedOffset);
            }
            int sysT = engine.sysT;
            short[] goppa = new short[sysT + 1];
            // The polynomial is monic: the top coefficient is fixed at 1 and the sysT lower ones
            // come from the key.
            goppa[sysT] = 1;
            int coefficient = 0;
            int gfMask;
            while (true) {
                gfMask = engine.gfMask;
                if (coefficient >= sysT) {
                    break;
                }
                int pos = coefficient * 2;
                // Coefficient i is the little-endian 16-bit word at key offset 40 + 2i, masked to
                // gfBits. Example: bytes 0x34, 0x12 give 0x1234 & gfMask.
                goppa[coefficient] = (short) ((short) (secret[pos + 40] & 0xff | (secret[pos + 41] & 0xff) << 8) & gfMask);
                coefficient++;
            }
            long[] sortKeys = new long[fieldSize];
            for (int k = 0; k < fieldSize; k++) {
                // The seed goes to the high bits and the element index to the low 31 bits, and the
                // top bit is cleared. Sorting these keys orders the indices by seed, and gfMask
                // recovers each index afterwards.
                sortKeys[k] = (sortKeys[k] = (sortKeys[k] = (sortKeys[k] = permSeeds[k]) << 31) | k) & 0x7fffffffffffffffL;
            }
            // Constant-time sorting network over the seed/index pairs.
            if (fieldSize >= 2) {
                int top;
                // top ends as the largest power of two strictly below fieldSize. Example:
                // fieldSize 4096 gives 2048.
                for (top = 1; top < fieldSize - top; top += top) {
                }
                for (int dist = top; dist > 0; dist >>>= 1) {
                    for (int low = 0; low < fieldSize - dist; low++) {
                        if ((low & dist) == 0) {
                            int high = low + dist;
                            long highValue = sortKeys[high];
                            long lowValue = sortKeys[low];
                            // Both keys are below 2^63, so highValue - lowValue is negative only
                            // when the pair is out of order. swap is then the XOR that exchanges
                            // the two; otherwise it is 0. The array ends in ascending order.
                            long swap = -(highValue - lowValue >>> 63) & (lowValue ^ highValue);
                            sortKeys[low] = lowValue ^ swap;
                            sortKeys[high] ^= swap;
                        }
                    }
                    int low = 0;
                    // Second merge pass of the network. value is carried through the larger
                    // strides and written back once at the end.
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
            // The scan checks adjacent sorted keys first. The matrix is built only after position
            // reaches fieldSize, which means every seed differs from its neighbour.
            int position = 1;
            while (true) {
                if (position >= fieldSize) {
                    short[] support = new short[sysN];
                    for (int k = 0; k < fieldSize; k++) {
                        // The low gfBits of each sorted key is the original index, so perm is the
                        // permutation chosen by the seeds.
                        perm[k] = (short) (int) (sortKeys[k] & gfMask);
                    }
                    for (int k = 0; k < sysN; k++) {
                        short value = perm[k];
                        // Reverses the 16-bit value in four steps: swap bytes, then nibbles, then
                        // bit pairs, then single bits.
                        short swapped = (short) ((value & 0xff00) >> 8 | (value & 0xff) << 8);
                        short nibbles = (short) ((swapped & 0xf0f0) >> 4 | (swapped & 0xf0f) << 4);
                        short pairs = (short) ((nibbles & 0xcccc) >> 2 | (nibbles & 0x3333) << 2);
                        short bits = (short) ((pairs & 0xaaaa) >> 1 | (pairs & 0x5555) << 1);
                        // Drops the low 4 bits of the reversed value for a 12-bit field and the
                        // low 3 bits otherwise.
                        support[k] = (short) (gfBits == 12 ? bits >> 4 : bits >> 3);
                    }
                    short[] inverses = new short[sysN];
                    int point = 0;
                    TzDiagnosticsUtil gf;
                    while (true) {
                        gf = engine.gf;
                        if (point >= sysN) {
                            break;
                        }
                        short x = support[point];
                        short y = goppa[sysT];
                        // Horner evaluation of the Goppa polynomial at support[point], starting
                        // from the leading coefficient.
                        for (int k = sysT - 1; k >= 0; k--) {
                            y = (short) (gf.multiply(y, x) ^ goppa[k]);
                        }
                        inverses[point] = y;
                        point++;
                    }
                    for (int k = 0; k < sysN; k++) {
                        // Each entry becomes 1 / g(alpha); block i of the matrix then uses alpha^i
                        // / g(alpha) after the multiplication below.
                        inverses[k] = gf.invertElement(inverses[k]);
                    }
                    int[] dimensions = new int[2];
                    dimensions[1] = rowBytes;
                    int pkRows = engine.pkRows;
                    dimensions[0] = pkRows;
                    // pkRows rows of sysN bits each, 8 columns per byte. The array starts zeroed,
                    // and the loop below clears it again.
                    byte[][] matrix = (byte[][]) Array.newInstance(byte.class, dimensions);
                    for (int r = 0; r < pkRows; r++) {
                        for (int c = 0; c < rowBytes; c++) {
                            matrix[r][c] = 0;
                        }
                    }
                    int rowIndex;
                    for (rowIndex = 0; rowIndex < sysT; rowIndex++) {
                        for (int col = 0; col < sysN; col += 8) {
                            for (int bit = 0; bit < gfBits; bit++) {
                                // Bit `bit` of eight neighbouring column values is packed into one
                                // byte: column col goes to bit 0 and col + 7 to bit 7.
                                byte packed = (byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) ((byte) (inverses[col
                                        + 7] >>> bit & 1) << 1) | inverses[col + 6] >>> bit & 1) << 1)
                                        | inverses[col + 5] >>> bit & 1) << 1) | inverses[col + 4] >>> bit & 1) << 1)
                                        | inverses[col + 3] >>> bit & 1) << 1) | inverses[col + 2] >>> bit & 1) << 1)
                                        | inverses[col + 1] >>> bit & 1) << 1) | inverses[col] >>> bit & 1);
                                // Block rowIndex spans gfBits rows, one per bit of the field
                                // element.
                                matrix[rowIndex * gfBits + bit][col / 8] = packed;
                            }
                        }
                        // Multiplies every entry by its support point, so the next block holds the
                        // next power of alpha.
                        for (int col = 0; col < sysN; col++) {
                            inverses[col] = gf.multiply(inverses[col], support[col]);
                        }
                    }
                    // Gaussian elimination to systematic form.
                    int pivotRow = 0;
                    // Row pivotRow takes column pivotRow as its pivot. Leaving by `break` before
                    // pivotRow reaches pkRows means a column had no pivot, and the copy into
                    // publicMatrix is skipped.
                    gauss: while (true) {
                        boolean usePadding = engine.usePadding;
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
                                // Bytes per output row for the part left of the identity. Example:
                                // sysN 3488 and pkRows 768 give (2720 + 7) / 8 = 340.
                                int outRowBytes = (sysN - pkRows + 7) / 8;
                                for (int r = 0; r < pkRows; r++) {
                                    // Skips the first pkRows / 8 bytes of each row, which after
                                    // elimination hold the identity part.
                                    System.arraycopy(matrix[r], pkRows / 8, publicMatrix, outRowBytes * r, outRowBytes);
                                }
                            }
                            break;
                        }
                        rowIndex = pivotRow >>> 3;
                        int bitIdx = pivotRow & 7;
                        int current;
                        if (engine.usePivots) {
                            // In pivot mode the pivots of the last 32 rows may come from a
                            // 64-column window that starts at column pkRows - 32 instead of the
                            // fixed diagonal.
                            int pivotStart = pkRows - 32;
                            if (pivotRow == pivotStart) {
                                long[] pivotRows = new long[64];
                                long[] pivots = new long[32];
                                byte[] buf = new byte[9];
                                // When pivotStart % 8 is not 0 the window is not byte aligned, so
                                // nine bytes are read and shifted down by `shift` into eight.
                                int startByte = pivotStart / 8;
                                int shift = pivotStart % 8;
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
                                for (int r = 0; r < 32; r = nextRow) {
                                    long acc = pivotRows[r];
                                    int other = r + 1;
                                    nextRow = other;
                                    for (; other < 32; other++) {
                                        acc |= pivotRows[other];
                                    }
                                    // No remaining row has a bit set in the window, so row r has
                                    // no pivot and the whole elimination stops.
                                    if (acc == 0L) {
                                        break gauss;
                                    }
                                    // Counts the trailing zero bits of acc byte by byte without
                                    // branches. The count is the lowest window column where any of
                                    // rows r..31 is set.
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
                                    // The count fits in 0..63 and is kept per row so the perm and
                                    // column swaps below can reuse it.
                                    int pivotBit = (int) total & 0xff;
                                    pivots[r] = pivotBit;
                                    for (int o = nextRow; o < 32; o++) {
                                        long value = pivotRows[r];
                                        // While row r has a 0 at pivotBit, the mask is all ones
                                        // and later rows are added into it, so the pivot bit
                                        // becomes 1 if any later row has it.
                                        pivotRows[r] = value ^ pivotRows[o] & (value >> pivotBit & 1L) - 1L;
                                    }
                                    for (int o = nextRow; o < 32; o++) {
                                        long value = pivotRows[o];
                                        // Clears pivotBit from every later row in the window.
                                        pivotRows[o] = value ^ pivotRows[r] & -(value >> pivotBit & 1L);
                                    }
                                }
                                int next;
                                for (int r = 0; r < 32; r = next) {
                                    next = r + 1;
                                    for (int col = next; col < 64; col++) {
                                        int first = pivotStart + r;
                                        short value = perm[first];
                                        int second = pivotStart + col;
                                        int diff = value ^ perm[second];
                                        // swap equals diff only when col equals pivots[r] and is 0
                                        // otherwise, so two perm entries trade places without a
                                        // branch.
                                        long swap = -(((short) (int) pivots[r] ^ (short) col) - 1L >>> 63) & diff;
                                        perm[first] = (short) (int) (value ^ swap);
                                        perm[second] = (short) (int) (swap ^ perm[second]);
                                    }
                                }
                                current = pivotRow;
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
                                    // Swaps bit x with bit pivots[x] in every row's window so the
                                    // matrix columns follow the perm swaps above.
                                    for (int x = 0; x < 32; x++) {
                                        int target = (int) pivots[x];
                                        long bit = (word >> x ^ word >> target) & 1L;
                                        word = word ^ bit << target ^ bit << x;
                                    }
                                    if (usePadding) {
                                        ByteUtils.writeLongLE(0, word, buf);
                                        byte[] rowData = matrix[r];
                                        int lastIdx = startByte + 8;
                                        // Keeps the bits of the last byte at and above `shift`,
                                        // which lie outside the window, before its low part is
                                        // rewritten.
                                        int kept = (rowData[lastIdx] & 0xff) >>> shift << shift;
                                        int topByte = buf[7] & 0xff;
                                        int back = 8 - shift;
                                        rowData[lastIdx] = (byte) (kept | topByte >>> back);
                                        // Keeps the low `shift` bits of the first byte, which lie
                                        // before the window.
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
                        for (int r = pivotRow; r < pkRows; r++) {
                            // Adds each later row whose pivot bit differs from the current row,
                            // without a branch. The pivot ends as 1 if any later row had a 1
                            // there.
                            byte mask = (byte) -(byte) ((byte) ((byte) (matrix[current][rowIndex] ^ matrix[r][rowIndex]) >> bitIdx) & 1);
                            for (int x = 0; x < rowBytes; x++) {
                                matrix[current][x] ^= matrix[r][x] & mask;
                            }
                        }
                        // A 0 here means the column has no pivot; the elimination stops and the
                        // output copy does not run.
                        if ((matrix[current][rowIndex] >> bitIdx & 1) == 0) {
                            break;
                        }
                        for (int r = 0; r < pkRows; r++) {
                            if (r != current) {
                                // Clears the pivot column from every other row, above and below.
                                byte mask = (byte) -(byte) ((byte) (matrix[r][rowIndex] >> bitIdx) & 1);
                                for (int x = 0; x < rowBytes; x++) {
                                    matrix[r][x] ^= matrix[current][x] & mask;
                                }
                            }
                        }
                    }
                    break;
                }
                // Two equal seeds do not give a unique order; the scan stops and none of the
                // matrix work runs.
                if (sortKeys[position - 1] >> 31 == sortKeys[position] >> 31) {
                    break;
                }
                position++;
            }
            CmcePublicKeyData cmcePublic = new CmcePublicKeyData(publicKeyBytes);
            // These slices use the same offsets as the key layout above. Example: degree 64 puts
            // the Goppa bytes at 40..168, and alpha runs from 168 up to 32 bytes before the end.
            byte[] delta = copyRange(0, cmce.keyData, 32);
            byte[] pivotBytes = copyRange(32, cmce.keyData, 40);
            int goppaEnd = ((CmceParameters) cmce.parameters).degree * 2 + 40;
            byte[] goppaBytes = copyRange(40, cmce.keyData, goppaEnd);
            int alphaStart = ((CmceParameters) cmce.parameters).degree * 2 + 40;
            byte[] keyData = cmce.keyData;
            byte[] alpha = copyRange(alphaStart, keyData, keyData.length - 32);
            byte[] fullKey = cmce.keyData;
            byte[] secretTail = copyRange(fullKey.length - 32, fullKey, fullKey.length);
            CmcePrivateKeyData privateKey = new CmcePrivateKeyData();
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
            // Layout of encoded: a 4-byte index, then the secret seed, PRF key, public seed and
            // root of treeDigestSize bytes each, then the serialized BDS state up to the end.
            // Example: a 32-byte digest puts the state at offset 132.
            byte[] encoded = xmss.getEncoded();
            XmssParams xmssParams = xmss.xmssParams;
            int digestSize = xmssParams.treeDigestSize;
            int treeHeight = xmssParams.height;
            // The second argument is a byte count from the start of the array, not an offset, so
            // this reads bytes 0..3.
            int index = (int) readBigEndianLong(encoded, 4);
            // The index must be below 2^treeHeight.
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
                state = (BdsState) deserialize(stateBytes, BdsState.class);
            } catch (ClassNotFoundException e) {
                String message = "cannot parse BDS: " + e.getMessage();
                throw new IOException(message);
            }
            int maxIndex = state.maxIndex;
            // A state whose maxIndex is the last leaf, 2^height - 1, uses the constructor without
            // an explicit limit.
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
            // The index takes ceil(totalHeight / 8) bytes. Example: height 20 gives 3 bytes, and
            // the state then starts at 3 + 4 * digestSize.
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
                stateMap = (BdsStateMap) deserialize(stateBytes, BdsStateMap.class);
            } catch (ClassNotFoundException e) {
                String message = "cannot parse BDSStateMap: " + e.getMessage();
                throw new IOException(message);
            }
            long maxIndex = stateMap.maxIndex;
            XmssMtPrivateKeyData keyData = maxIndex != (1L << totalHeight) - 1L
                    ? new XmssMtPrivateKeyData(index, secretKeySeed, secretKeyPrf, publicSeed, root, stateBytes, maxIndex)
                    : new XmssMtPrivateKeyData(index, secretKeySeed, secretKeyPrf, publicSeed, root, stateBytes);
            return new PrivateKeyData(algorithm, keyData, attributes, null);
        }
        if (params instanceof McElieceCca2PrivateParams) {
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
            FalconPrivateParams falcon = (FalconPrivateParams) params;
            FalconParameters parameters = falcon.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.falconOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            byte[] publicKey = falcon.getPublicKey();
            FalconPublicKeyData falconPublic = new FalconPublicKeyData(publicKey);
            byte[] polyF = falcon.getPolyF();
            byte[] polyG = falcon.getPolyG();
            byte[] polyBigF = falcon.getPolyBigF();
            FalconPrivateKeyData keyData = new FalconPrivateKeyData(polyF, polyG, polyBigF, falconPublic);
            return new PrivateKeyData(algorithm, keyData, attributes);
        }
        if (params instanceof KyberPrivateParams) {
            KyberPrivateParams kyber = (KyberPrivateParams) params;
            KyberParameters parameters = kyber.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.kyberOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            byte[] t = kyber.getT();
            byte[] rho = kyber.getRho();
            KyberPublicKeyData kyberPublic = new KyberPublicKeyData(t, rho);
            byte[] s = kyber.getS();
            byte[] hpk = kyber.getHpk();
            byte[] nonce = kyber.getNonce();
            KyberPrivateKeyData keyData = new KyberPrivateKeyData(s, hpk, nonce, kyberPublic);
            return new PrivateKeyData(algorithm, keyData, attributes);
        }
        if (params instanceof NtruLPrimePrivateParams) {
            NtruLPrimePrivateParams ntruLPrime = (NtruLPrimePrivateParams) params;
            Asn1Vector vector = new Asn1Vector();
            byte[] enca = ntruLPrime.getEnca();
            vector.add(new OctetString(enca));
            byte[] pk = ntruLPrime.getPk();
            vector.add(new OctetString(pk));
            byte[] rho = ntruLPrime.getRho();
            vector.add(new OctetString(rho));
            byte[] hash = ntruLPrime.getHash();
            vector.add(new OctetString(hash));
            NtruLPrimeParameters parameters = ntruLPrime.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.ntruLPrimeOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            Asn1Sequence sequence = new Asn1Sequence(vector, 0);
            return new PrivateKeyData(algorithm, sequence, attributes);
        }
        if (params instanceof SntruPrimePrivateParams) {
            SntruPrimePrivateParams sntruPrime = (SntruPrimePrivateParams) params;
            Asn1Vector vector = new Asn1Vector();
            byte[] f = sntruPrime.getF();
            vector.add(new OctetString(f));
            byte[] ginv = sntruPrime.getGinv();
            vector.add(new OctetString(ginv));
            byte[] pk = sntruPrime.getPk();
            vector.add(new OctetString(pk));
            byte[] rho = sntruPrime.getRho();
            vector.add(new OctetString(rho));
            byte[] hash = sntruPrime.getHash();
            vector.add(new OctetString(hash));
            SntruPrimeParameters parameters = sntruPrime.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.sntruPrimeOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            Asn1Sequence sequence = new Asn1Sequence(vector, 0);
            return new PrivateKeyData(algorithm, sequence, attributes);
        }
        if (params instanceof DilithiumPrivateParams) {
            DilithiumPrivateParams dilithium = (DilithiumPrivateParams) params;
            Asn1Vector vector = new Asn1Vector();
            vector.add(new Asn1Integer(0L));
            byte[] rho = dilithium.getRho();
            vector.add(new BitString(rho, 0, (byte) 0));
            byte[] key = dilithium.getK();
            vector.add(new BitString(key, 0, (byte) 0));
            byte[] tr = dilithium.getTr();
            vector.add(new BitString(tr, 0, (byte) 0));
            byte[] s1 = dilithium.getS1();
            vector.add(new BitString(s1, 0, (byte) 0));
            byte[] s2 = dilithium.getS2();
            vector.add(new BitString(s2, 0, (byte) 0));
            byte[] t0 = dilithium.getT0();
            vector.add(new BitString(t0, 0, (byte) 0));
            DilithiumParameters parameters = dilithium.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.dilithiumOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            DilithiumPublicParams publicParams = dilithium.getPublicKeyParams();
            Asn1Sequence sequence = new Asn1Sequence(vector, 0);
            // The public key bytes rho || t1 travel with the private info.
            byte[] publicEncoded = concatBytes(publicParams.rho, publicParams.t1);
            return new PrivateKeyData(algorithm, sequence, attributes, publicEncoded);
        }
        if (params instanceof BikePrivateParams) {
            BikePrivateParams bike = (BikePrivateParams) params;
            BikeParameters parameters = bike.getParameters();
            ObjectId oid = (ObjectId) PqcAlgorithmIds.bikeOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            byte[] h1 = bike.h1;
            byte[] sigma = bike.sigma;
            // The order is h0, h1, sigma. A null part is skipped by concatThreeBytes instead of
            // failing.
            byte[] encoded = concatThreeBytes(bike.h0, h1, sigma);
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
        // Any params type not listed above, null included, ends here with IOException.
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
     * A blank host is reported as "server". A null host throws before the message is built.
     */
    public static void ensureServerAuthorized(String host, boolean authorized) throws IOException {
        if (!authorized) {
            String shownHost = host.trim().isEmpty() ? "server" : host.trim();
            throw new IOException(BinaryCodec.join("server authorization unavailable: ", shownHost));
        }
    }

    /**
     * Public counterpart of createPrivateKeyInfo. Unknown or null params throw IOException at the
     * end.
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
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write((byte) 0);
            stream.write((byte) 0);
            stream.write((byte) 0);
            stream.write((byte) 1);
            try {
                stream.write(lms.getEncoded());
            } catch (Exception e) {
                String message = e.getMessage();
                throw new RuntimeException(message, e);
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
            int levels = hss.levels;
            stream.write((byte) (levels >>> 24));
            stream.write((byte) (levels >>> 16));
            stream.write((byte) (levels >>> 8));
            stream.write((byte) levels);
            LmsPublicParams lmsPublic = hss.lmsPublicKey;
            try {
                stream.write(lmsPublic.getEncoded());
            } catch (Exception e) {
                String message = e.getMessage();
                throw new RuntimeException(message, e);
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
            // An encoding longer than seed + root carries more than those two fields, so it is
            // stored raw under the alternative OID.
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
            HashMap falconOids = PqcAlgorithmIds.falconOids;
            FalconParameters parameters = (FalconParameters) falcon.parameters;
            ObjectId oid = (ObjectId) falconOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            // The header byte precedes the raw key.
            byte[] encoded = new byte[keyData.length + 1];
            // The header byte is logN, so the output is one byte longer than keyData.
            encoded[0] = (byte) parameters.logN;
            System.arraycopy(keyData, 0, encoded, 1, keyData.length);
            return new PublicKeyData(algorithm, encoded);
        }
        if (params instanceof KyberPublicParams) {
            KyberPublicParams kyber = (KyberPublicParams) params;
            KyberParameters parameters = (KyberParameters) kyber.parameters;
            ObjectId oid = (ObjectId) PqcAlgorithmIds.kyberOids.get(parameters);
            AlgorithmId algorithm = new AlgorithmId(oid);
            byte[] encoded = concatBytes(kyber.t, kyber.rho);
            return new PublicKeyData(algorithm, encoded);
        }
        if (params instanceof NtruLPrimePublicParams) {
            NtruLPrimePublicParams ntruLPrime = (NtruLPrimePublicParams) params;
            // The buffer is sized from the parameters. Bytes past seed + encodedA stay zero, and
            // inputs longer than publicKeySize make arraycopy throw.
            byte[] encoded = new byte[((NtruLPrimeParameters) ntruLPrime.parameters).publicKeySize];
            byte[] seed = ntruLPrime.seed;
            System.arraycopy(seed, 0, encoded, 0, seed.length);
            int length = seed.length;
            byte[] encodedA = ntruLPrime.encodedA;
            System.arraycopy(encodedA, 0, encoded, length, encodedA.length);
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
        // Any version other than 1 is encoded as seed, Q1, Q2, Q3, Q5, Q6 in that order with their
        // own flags; version 1 uses only the classic matrix.
        if (((RainbowParameters) rainbow.parameters).version != 1) {
            byte[] firstMatrix = ByteUtils.encodeMatrix(rainbow.matrixQ1, false);
            encoded = concatBytes(concatBytes(concatBytes(concatBytes(concatBytes(rainbow.publicSeed, firstMatrix),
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
     * Returns null for an unset setting and an "error:" text instead of throwing, so callers see
     * three kinds of value.
     */
    public static String readSecureSetting(Context ctx, String key) {
        try {
            return Settings.Secure.getString(ctx.getContentResolver(), key);
        } catch (Exception e) {
            return "error:" + e.getMessage();
        }
    }

    /**
     * Reads only bytes 2 and 3; bytes 0 and 1 are ignored. Example: {0, 0, 0x12, 0x34} gives
     * 0x1234.
     */
    public static short readBigEndianShort(byte[] val) {
        return (short) ((val[2] & 0xFF) << 8 | (val[3] & 0xFF));
    }

    /**
     * Turns '.', '_', '-' and '+' into spaces. null gives "".
     */
    public static String normalizeSeparators(String s) {
        if (s == null) {
            return "";
        }
        return s.replace('.', ' ')
                .replace('_', ' ')
                .replace('-', ' ')
                .replace('+', ' ');
    }

    public static short readLittleEndianShort(byte[] val, int offset) {
        return (short) ((val[offset] & 0xFF) | ((val[offset + 1] & 0xFF) << 8));
    }

    /**
     * org.json drops a key whose value is null, so an unset setting is absent here, and optString
     * later reads it as "".
     */
    public static JSONObject collectSettings(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("assistant", readSecureSetting(act, "assistant"));
        out.put("voiceInteractionService", readSecureSetting(act, "voice_interaction_service"));
        out.put("voiceRecognitionService", readSecureSetting(act, "voice_recognition_service"));
        out.put("voiceInputService", readSecureSetting(act, "voice_input_service"));
        out.put("voiceInputApp", readSecureSetting(act, "voice_input_app"));
        out.put("voiceSearchService", readSecureSetting(act, "voice_search_service"));
        out.put("voiceSearchApp", readSecureSetting(act, "voice_search_app"));
        out.put("searchAssistant", readSecureSetting(act, "search_assistant"));
        out.put("enabledAccessibilityServices", readSecureSetting(act, "enabled_accessibility_services"));
        out.put("accessibilityEnabled", readSecureSetting(act, "accessibility_enabled"));
        out.put("customVoiceKeyCodes", readSecureSetting(act, "ua_tv_search_voice_keycodes"));
        out.put("customVoiceScanCodes", readSecureSetting(act, "ua_tv_search_voice_scancodes"));
        out.put("microphoneMute", readGlobalSetting(act, "microphone_mute"));
        out.put("micToggle", readGlobalSetting(act, "mic_toggle_enabled"));
        out.put("deviceProvisioned", readGlobalSetting(act, "device_provisioned"));
        return out;
    }

    /**
     * Example: {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
     */
    public static int readIntLittleEndian(byte[] b, int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8) | ((b[offset + 2] & 0xff) << 16)
                | ((b[offset + 3] & 0xff) << 24);
    }

    public static Intent buildShareIntent(String text) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", "BRIGHTWAVE TV Search diagnostic");
        intent.putExtra("android.intent.extra.TEXT", text);
        intent.addFlags(268435456);
        return Intent.createChooser(intent, "BRIGHTWAVE diagnostic");
    }

    /**
     * Returns -1 for 0 and 31 for negative values because of the unsigned shift. Example: 0x80
     * gives 7.
     */
    public static int highestBitIndex(int value) {
        int index = -1;
        for (; value != 0; value >>>= 1) {
            index++;
        }
        return index;
    }

    /**
     * Returns "TZ-" plus 12 uppercase hex digits from the first 6 digest bytes, 15 characters in
     * all. null is hashed as "". Any failure gives "TZ-UNKNOWN".
     */
    public static String safeHash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("TZ-");
            for (int i = 0; i < 6 && i < bytes.length; i++) {
                hex.append(String.format(Locale.US, "%02X", bytes[i]));
            }
            return hex.toString();
        } catch (Exception e) {
            return "TZ-UNKNOWN";
        }
    }

    /**
     * The stream is limited to `type`. Leftover bytes after the one object, or an object of
     * another class, raise IOException.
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

    /**
     * Case and outer whitespace do not change the result: "Foo " and "foo" hash alike. A null
     * value throws, so callers check for empty first.
     */
    public static String hashText(String value) {
        return Integer.toHexString(value.toLowerCase(Locale.ROOT).trim().hashCode());
    }

    public static JSONObject buildDeviceIdentity(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        String androidId = readSecureSetting(act, "android_id");
        String fingerprint = Build.FINGERPRINT;
        out.put("stableId", stableDeviceId(act));
        out.put("androidIdHash", safeHash(androidId));
        out.put("fingerprintHash", safeHash(fingerprint));
        String raw = Build.MANUFACTURER + "_" + Build.BRAND + "_" + Build.MODEL + "_" + Build.HARDWARE;
        // Runs of characters outside letters, digits, '.', '_' and '-' become one '_'. Example: "A
        // B/C" becomes "A_B_C".
        out.put("modelKey", raw == null ? "" : raw.replaceAll("[^A-Za-z0-9._-]+", "_"));
        return out;
    }

    /**
     * Signs the UTF-8 bytes of message with the cached device key and returns Base64 without line
     * breaks.
     */
    public static String signWithDeviceKey(Context ctx, String message) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableEntryException, CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        KeyEntry entry = (KeyEntry) getKeyMaterial(ctx).signer;
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) entry.key);
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    public static JSONObject buildDeviceInfo(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("stableId", stableDeviceId(act));
        out.put("manufacturer", Build.MANUFACTURER);
        out.put("brand", Build.BRAND);
        out.put("model", Build.MODEL);
        out.put("device", Build.DEVICE);
        out.put("product", Build.PRODUCT);
        out.put("hardware", Build.HARDWARE);
        out.put("board", Build.BOARD);
        out.put("fingerprint", Build.FINGERPRINT);
        out.put("display", Build.DISPLAY);
        out.put("androidRelease", Build.VERSION.RELEASE);
        out.put("sdk", Build.VERSION.SDK_INT);
        out.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        return out;
    }

    /**
     * Only the prompt length and hash are recorded, never the text. An interval of 0 turns
     * throttling off.
     */
    public static void logError(Context ctx, String prompt, String mode, String message) {
        JSONObject data = new JSONObject();
        try {
            data.put("mode", mode == null ? "" : mode);
            data.put("promptLength", prompt == null ? 0 : prompt.length());
            data.put("promptHash", TextUtils.isEmpty(prompt) ? "" : hashText(prompt));
            data.put("message", message == null ? "" : message);
        } catch (Exception ignored) {
        }
        recordUsage(ctx, "stefania_error", data, 0);
    }

    /**
     * A failed or missing android_id read puts the "error:" text or "null" into the hash, which
     * gives a different id than a successful read.
     */
    public static String stableDeviceId(Context ctx) {
        String raw = readSecureSetting(ctx, "android_id") + "|"
                + Build.MANUFACTURER + "|"
                + Build.BRAND + "|"
                + Build.MODEL + "|"
                + Build.DEVICE + "|"
                + Build.PRODUCT + "|"
                + Build.HARDWARE + "|"
                + Build.BOARD + "|"
                + Build.FINGERPRINT;
        return safeHash(raw);
    }

    /**
     * Years 1900 to 2039 count. The text before the first year is cleaned, and no year gives "".
     * Example: "Movie.Name.2010.1080p" gives "Movie Name".
     */
    public static String titleBeforeYear(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        Pattern pattern = Pattern.compile("\\b(19\\d{2}|20[0-3]\\d)\\b");
        Matcher matcher = pattern.matcher(value);
        if (!matcher.find()) {
            return "";
        }
        return cleanFileName(value.substring(0, matcher.start()));
    }

    /**
     * Builds a list of severity/code/message items. Every check reads optional fields with
     * defaults, so a missing section silences its check instead of failing.
     */
    public static JSONObject buildDiagnosis(MainActivity act,
                                            JSONObject appInfo,
                                            JSONObject profile,
                                            JSONObject settings,
                                            JSONObject permissions,
                                            JSONObject audio,
                                            JSONObject voiceHealth,
                                            JSONObject environment) throws JSONException {
        JSONObject diagnosis = new JSONObject();
        JSONArray issues = new JSONArray();
        String packageName = act.getPackageName();
        // Fixed by the version-name literal of this build, not read from the device.
        boolean expectTvQuick = "2.1.33-tvquick".toLowerCase(Locale.ROOT).contains("tvquick");
        String enabledServices = settings.optString("enabledAccessibilityServices", "");
        boolean tvQuickDetected = environment.optBoolean("tvQuickActions", false)
                || containsIgnoreCase(enabledServices, "dev.vodik7.tvquickactions");
        String assistant = settings.optString("assistant", "");
        String voiceInteractionService = settings.optString("voiceInteractionService", "");
        String voiceSearchApp = settings.optString("voiceSearchApp", "");
        if (appInfo.optInt("versionCode", 0) < 166) {
            addDiagnosis(issues, "critical", "old_app_version",
                    "Installed build is older than the TVQuick integration baseline. Update before comparing voice/search bugs.");
        }
        if (permissions.optInt("recordAudioPermission", -1) != PackageManager.PERMISSION_GRANTED) {
            addDiagnosis(issues, "critical", "microphone_permission_denied",
                    "Android RECORD_AUDIO permission is not granted for the app.");
        }
        // Only a numeric app-op is checked. The "error:" text stored on failure skips the warning,
        // while the -999 sentinel counts as not allowed.
        Object appOp = permissions.opt("recordAudioAppOp");
        if (appOp instanceof Number && ((Number) appOp).intValue() != AppOpsManager.MODE_ALLOWED) {
            addDiagnosis(issues, "warning", "microphone_appop_not_allowed",
                    "Record-audio app-op is not allowed. Android privacy settings may still block the microphone.");
        }
        if (audio.optBoolean("microphoneMute", false)
                || "1".equals(settings.optString("microphoneMute", ""))
                || "0".equals(settings.optString("micToggle", ""))) {
            addDiagnosis(issues, "critical", "global_microphone_blocked",
                    "Global microphone privacy/mute switch looks disabled. Recognition can start but receive no sound.");
        }
        JSONObject inputSummary = audio.optJSONObject("inputSummary");
        // A missing total defaults to 1, so only an explicit zero reports no inputs.
        if (inputSummary != null && inputSummary.optInt("total", 1) == 0) {
            addDiagnosis(issues, "critical", "no_audio_inputs",
                    "Android reports no audio input devices. Voice recognition will not hear the remote.");
        }
        if (profile.optBoolean("x11UsbAudioDongleProblem", false)) {
            addDiagnosis(issues, "critical", "x11_usb_audio_dongle_breaks_voice",
                    "NEXON X11/RTD1325 sees the USB dongle as an input-only USB-Audio device. This can steal/break the voice route; app-only builds cannot unbind snd-usb-audio without root or privileged ADB.");
        }
        if (enabledServices.contains(packageName) && expectTvQuick) {
            addDiagnosis(issues, "warning", "own_accessibility_enabled_on_tvquick_build",
                    "The app accessibility interceptor is enabled, but this build expects TVQuick to handle the button. Disable our accessibility service if OK/airmouse starts opening menus.");
        }
        if (expectTvQuick && !tvQuickDetected) {
            addDiagnosis(issues, "info", "tvquick_not_detected",
                    "TVQuickActions package is not detected. Button routing depends on the system assistant choice or manual launch.");
        }
        if (!expectTvQuick && !containsIgnoreCase(assistant, packageName)
                && !containsIgnoreCase(voiceInteractionService, packageName)
                && !containsIgnoreCase(voiceSearchApp, packageName)) {
            addDiagnosis(issues, "warning", "assistant_route_not_ours",
                    "System voice/search route is not assigned to BRIGHTWAVE TV Search.");
        }
        int starts = voiceHealth.optInt("voiceStarts", 0);
        int results = voiceHealth.optInt("voiceResults", 0);
        int errors = voiceHealth.optInt("voiceErrors", 0);
        int beginning = voiceHealth.optInt("voiceBeginning", 0);
        if (starts > 0 && results == 0 && beginning == 0 && errors > 0) {
            addDiagnosis(issues, "warning", "recognizer_started_but_heard_nothing",
                    "Voice recognizer starts but does not detect speech. Check remote microphone route, paired remotes, and Android microphone privacy.");
        }
        if ("Realtek/GX1".equals(profile.optString("chipset"))
                && inputSummary != null
                && inputSummary.optInt("externalVoiceInputs", 0) == 0
                && inputSummary.optInt("builtIn", 0) == 0) {
            addDiagnosis(issues, "warning", "realtek_no_remote_audio_input",
                    "Realtek/GX1 profile has no visible USB/Bluetooth/built-in mic input. Remote voice may need pairing/service reset or the Realtek/GX1 fix.");
        }
        // The "ok" item is added only when no other item exists.
        if (issues.length() == 0) {
            addDiagnosis(issues, "ok", "no_obvious_local_blocker",
                    "No obvious local blocker found in app permissions, audio inputs, or voice route snapshot.");
        }
        // "ok" requires exactly that single ok item; anything else is "needs_attention".
        diagnosis.put("summary", issues.length() == 1 && "ok".equals(issues.optJSONObject(0).optString("severity"))
                ? "ok"
                : "needs_attention");
        diagnosis.put("items", issues);
        return diagnosis;
    }

    /**
     * Keeps the low len bytes, big-endian. Example: len 3 and 0x123456 give {0x12, 0x34, 0x56}. A
     * len above 8 gives leading zeros.
     */
    public static byte[] longToBytes(int len, long val) {
        byte[] b = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            b[i] = (byte) val;
            val >>>= 8;
        }
        return b;
    }

    /**
     * Writes big-endian into head[0..3]; head needs at least 4 bytes.
     */
    public static void intToBytesBigEndian(byte[] head, int val) {
        head[0] = (byte) ((val >> 24) & 0xff);
        head[1] = (byte) ((val >> 16) & 0xff);
        head[2] = (byte) ((val >> 8) & 0xff);
        head[3] = (byte) (val & 0xff);
    }

    /**
     * Null context or empty action does nothing. With minIntervalMs > 0, the time of each action
     * is stored in "usage" prefs before the send thread starts, so a failed send still uses up the
     * window. A clock set backwards also suppresses events until the gap passes.
     */
    public static void recordUsage(Context ctx, String action, JSONObject data, long minIntervalMs) {
        if (ctx == null || TextUtils.isEmpty(action)) {
            return;
        }
        Context appContext = ctx.getApplicationContext();
        if (minIntervalMs > 0) {
            SharedPreferences prefs = appContext.getSharedPreferences("usage", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            String key = "last_" + action;
            if (now - prefs.getLong(key, 0) < minIntervalMs) {
                return;
            }
            prefs.edit().putLong(key, now).apply();
        }
        // Every event starts its own thread on the application context, so nothing holds the
        // caller's activity.
        new Thread(new BackgroundTask(appContext, action, data, 8), "tz-usage-" + action).start();
    }

    /**
     * Same byte order as writeIntLittleEndian, with a different argument order.
     */
    public static void intToBytesLittleEndian(int integer, byte[] out, int offset) {
        out[offset] = (byte) (integer & 255);
        out[offset + 1] = (byte) ((integer >> 8) & 255);
        out[offset + 2] = (byte) ((integer >> 16) & 255);
        out[offset + 3] = (byte) ((integer >> 24) & 255);
    }

    /**
     * Assumes a rectangular, non-empty matrix; the width is read from row 0.
     */
    public static short[][] transposeMatrix(short[][] m1) {
        short[][] m2 = new short[m1[0].length][m1.length];
        for (int i = 0; i < m1.length; i++) {
            for (int j = 0; j < m1[0].length; j++) {
                m2[j][i] = m1[i][j];
            }
        }
        return m2;
    }

    /**
     * Each flag is true when any listed package resolves.
     */
    public static JSONObject buildEnvironment(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        JSONArray flags = new JSONArray();
        boolean tvQuick = isAnyPackageInstalled(act,
                "dev.vodik7.tvquickactions",
                "dev.vodik7.tvquickactions.pro",
                "dev.vodik7.tvquickactions.free",
                "dev.vodik7.tvquickactions2");
        boolean usearch = isAnyPackageInstalled(act,
                "com.uapplication.search",
                "com.ugoos.suggestions");
        boolean thirdPartyLauncher = isAnyPackageInstalled(act,
                "com.spocky.projengmenu",
                "com.spocky.projengmenu.pro",
                "me.efesser.flauncher",
                "com.flauncher",
                "ca.dstudio.atvlauncher.free",
                "ca.dstudio.atvlauncher.pro",
                "com.atvlauncher",
                "com.dstudio.atvlauncher",
                "dxidev.sideloadchannel",
                "com.amazon.tv.launcher");
        out.put("tvQuickActions", tvQuick);
        out.put("usearch", usearch);
        out.put("thirdPartyLauncher", thirdPartyLauncher);
        if (tvQuick) flags.put("tvquick");
        if (usearch) flags.put("usearch");
        if (thirdPartyLauncher) flags.put("launcher");
        out.put("flags", flags);
        return out;
    }

    /**
     * buildDiagnosticReport never throws; on failure its error text is posted as the body. A
     * non-2xx status throws IllegalStateException, which is unchecked.
     */
    public static void uploadDiagnostics(MainActivity act) throws IOException {
        String json = buildDiagnosticReport(act);
        HttpURLConnection connection = (HttpURLConnection) new URL(DIAGNOSTIC_ENDPOINT).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("User-Agent", "BRIGHTWAVE-TV-Search/2.1.33-tvquick");
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode needs the exact byte count, so it is taken from the encoded payload,
        // not the string.
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(payload);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IllegalStateException(BinaryCodec.joinInt(code, "HTTP "));
        }
        appendDiagnosticLog(act, "diagnostic_upload_ok endpoint=" + DIAGNOSTIC_ENDPOINT
                + " bytes=" + payload.length);
    }

    /**
     * Logcat gets the message even when the context is null or the message empty; only the file
     * append is skipped.
     */
    public static void appendDiagnosticLog(Context ctx, String msg) {
        Log.d("TZ_DIAG", msg);
        if (ctx == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // The class lock serializes appends within one process. Each append reads and rewrites the
        // whole file.
        synchronized (TzDiagnosticsUtil.class) {
            try {
                File log = new File(ctx.getFilesDir(), "technzon-diagnostic.log");
                String existing = readFileText(log);
                String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                        .format(new Date()) + " " + msg + "\n";
                // The 60000-character cap keeps the tail, so the oldest entry may begin mid-line.
                String next = existing + line;
                // Keep only the newest part of the log.
                if (next.length() > 60000) {
                    next = next.substring(next.length() - 60000);
                }
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(log, false))) {
                    writer.write(next);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A fixed probe is signed with the private key and verified with the public key. A mismatch
     * throws SecurityException, which is unchecked.
     */
    public static void verifyKeyPair(KeyPair pair) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        byte[] probe = "tz-auth-v2-key-pair-check".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(probe);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(probe);
        if (!verifier.verify(signature)) {
            throw new SecurityException("auth v2 key pair verification failed");
        }
    }

    /**
     * Moves bit i of the low 16 bits to bit 2i and leaves the odd positions clear; bits above 15
     * are dropped first. Example: 0x000B becomes 0x0045.
     */
    public static int spreadBits(int x) {
        x &= 0xFFFF;
        x = (x | (x << 8)) & 0x00FF00FF;
        x = (x | (x << 4)) & 0x0F0F0F0F;
        x = (x | (x << 2)) & 0x33333333;
        x = (x | (x << 1)) & 0x55555555;
        return x;
    }

    /**
     * A NaN or infinite maxRms makes put throw. The exception is swallowed, and the event goes out
     * without that field.
     */
    public static void logVoiceError(Context ctx, String source, int error, String errorName, boolean hadSpeech, float maxRms) {
        JSONObject data = new JSONObject();
        try {
            data.put("source", source);
            data.put("error", error);
            data.put("name", errorName == null ? "" : errorName);
            data.put("heardSpeech", hadSpeech);
            data.put("maxRms", maxRms);
        } catch (Exception ignored) {
        }
        recordUsage(ctx, "voice_error", data, 0);
    }

    /**
     * Copies `size` bytes starting at `offset`, where the third argument is a length. copyRange
     * instead takes an end index. Bounds are checked up front, so a short source throws instead of
     * padding.
     */
    public static byte[] copyOfRange(int offset, byte[] sizeBytes, int size) {
        if (sizeBytes == null)
            throw new NullPointerException("src == null");
        if (offset < 0)
            throw new IllegalArgumentException("offset hast to be >= 0");
        if (size < 0)
            throw new IllegalArgumentException("length hast to be >= 0");
        if (offset + size > sizeBytes.length)
            throw new IllegalArgumentException(
                    "offset + length must not be greater then size of source array");
        byte[] ret = new byte[size];
        for (int i = 0; i < size; i++) {
            ret[i] = sizeBytes[offset + i];
        }
        return ret;
    }

    /**
     * All counts come from the capped log, so they cover only recent events.
     */
    public static JSONObject buildVoiceHealth(MainActivity act) throws JSONException {
        JSONObject health = new JSONObject();
        String log = readFileText(new File(act.getFilesDir(), "technzon-diagnostic.log"));
        SharedPreferences prefs = act.getSharedPreferences("voice_key", Context.MODE_PRIVATE);
        String keyCodes = prefs.getString("key_codes", "");
        String scanCodes = prefs.getString("scan_codes", "");
        String secureKeyCodes = readSecureSetting(act, "ua_tv_search_voice_keycodes");
        String secureScanCodes = readSecureSetting(act, "ua_tv_search_voice_scancodes");

        health.put("buttonConfigured",
                !TextUtils.isEmpty(keyCodes)
                        || !TextUtils.isEmpty(scanCodes)
                        || !TextUtils.isEmpty(secureKeyCodes)
                        || !TextUtils.isEmpty(secureScanCodes));
        health.put("separateBinderEnabled", prefs.getBoolean("separate_binder_enabled", false));
        health.put("lastKeyCode", prefs.getInt("last_key_code", -1));
        health.put("lastScanCode", prefs.getInt("last_scan_code", -1));
        health.put("prefKeyCodes", keyCodes == null ? "" : keyCodes);
        health.put("prefScanCodes", scanCodes == null ? "" : scanCodes);
        health.put("secureKeyCodes", secureKeyCodes == null ? "" : secureKeyCodes);
        health.put("secureScanCodes", secureScanCodes == null ? "" : secureScanCodes);
        health.put("accessibilityKeyEvents", countOccurrences(log, "accessibility_key"));
        health.put("captureVoiceKeyEvents", countOccurrences(log, "capture_voice_key"));
        health.put("voiceStarts", countOccurrences(log, "voice_start requested"));
        health.put("voiceReady", countOccurrences(log, "voice_ready"));
        health.put("voiceBeginning", countOccurrences(log, "voice_beginning"));
        health.put("voiceResults", countOccurrences(log, "voice_results"));
        health.put("voiceErrors", countOccurrences(log, "voice_error"));
        health.put("voiceIntentStarts", countOccurrences(log, "voice_intent_fallback_start"));
        health.put("voiceIntentResults", countOccurrences(log, "voice_intent_result"));
        // Substring counting nests: "voice_intent_result" also counts these lines, and this count
        // includes the "count=0" lines counted next.
        health.put("voiceIntentCanceled", countOccurrences(log, "voice_intent_result resultCode=0"));
        health.put("voiceIntentEmpty", countOccurrences(log, "voice_intent_result resultCode=0 count=0"));
        health.put("noMatch", countOccurrences(log, "ERROR_NO_MATCH"));
        health.put("noSpeechHeardFalse", countOccurrences(log, "heard=false"));
        health.put("watchdogNoReady", countOccurrences(log, "voice_watchdog_no_ready"));
        health.put("watchdogReadyTimeout", countOccurrences(log, "voice_watchdog_ready_timeout"));
        return health;
    }

    /**
     * Depth-first; the view itself counts, and the first match in child order wins.
     */
    public static ImageView findImageView(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = findImageView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * queryActivities adds CATEGORY_DEFAULT to each of these fresh intents.
     */
    public static JSONObject buildIntentHandlers(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("ASSIST", queryActivities(act, new Intent(Intent.ACTION_ASSIST)));
        out.put("VOICE_ASSIST", queryActivities(act, new Intent(Intent.ACTION_VOICE_ASSIST)));
        out.put("GLOBAL_SEARCH", queryActivities(act, new Intent("android.search.action.GLOBAL_SEARCH")));
        out.put("WEB_SEARCH", queryActivities(act, new Intent("android.speech.action.WEB_SEARCH")));
        out.put("SEARCH", queryActivities(act, new Intent(Intent.ACTION_SEARCH)));
        return out;
    }

    public static TaggedValue createTaggedValue(int tag, EncodableValue value) {
        return new TaggedValue(4, value.toBytes());
    }

    /**
     * Same shape as queryRecognitionServices for the voice-interaction action.
     */
    public static JSONArray queryVoiceInteractionServices(MainActivity act) throws JSONException {
        JSONArray out = new JSONArray();
        PackageManager pm = act.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent("android.service.voice.VoiceInteractionService"),
                PackageManager.GET_META_DATA);
        for (ResolveInfo info : services) {
            if (info.serviceInfo == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("package", info.serviceInfo.packageName);
            item.put("name", info.serviceInfo.name);
            item.put("exported", info.serviceInfo.exported);
            item.put("permission", info.serviceInfo.permission == null ? "" : info.serviceInfo.permission);
            item.put("component", info.serviceInfo.packageName + "/" + info.serviceInfo.name);
            try {
                CharSequence label = info.loadLabel(pm);
                item.put("label", label == null ? "" : label.toString());
            } catch (Exception ignored) {
                item.put("label", "");
            }
            out.put(item);
        }
        return out;
    }

    /**
     * The first keyed digest covers the upper-cased user and domain and yields the session key.
     * The response is the first 16 bytes of a second digest over challenge + clientEntropy,
     * followed by the first 8 entropy bytes, 24 bytes in all.
     */
    public static byte[] buildChallengeResponse(String domain, String username, byte[] magic, byte[] challenge,
                                                byte[] clientEntropy) {
        try {
            byte[] response = new byte[24];
            MessageDigest md5 = new HmacDigest(magic);
            // toUpperCase() here uses the default locale, while the domain is upper-cased the same
            // way on the next call.
            String upperUser = username.toUpperCase();
            Charset charset = NameDecoder.CHARSET;
            md5.update(NameDecoder.encodeString(upperUser, charset));
            md5.update(NameDecoder.encodeString(domain.toUpperCase(), charset));
            byte[] userSessionKey = md5.digest();

            MessageDigest sessionDigest = new HmacDigest(userSessionKey);
            sessionDigest.update(challenge);
            sessionDigest.update(clientEntropy);
            // clientEntropy needs at least 8 bytes for the copy that follows.
            sessionDigest.digest(response, 0, 16);
            System.arraycopy(clientEntropy, 0, response, 16, 8);
            return response;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Records only the query length and hash.
     */
    public static void logVoiceSuccess(Context ctx, String source, String query) {
        JSONObject data = new JSONObject();
        try {
            data.put("source", source);
            data.put("queryLength", query == null ? 0 : query.length());
            data.put("queryHash", TextUtils.isEmpty(query) ? "" : hashText(query));
        } catch (Exception ignored) {
        }
        recordUsage(ctx, "voice_success", data, 0);
    }

    /**
     * A null password throws NullPointerException; an empty one is digested as empty input.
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
     * The OEM-encoded password is cut or zero-padded to 14 bytes and gives two keys, so the hash
     * fills 16 of the 21 bytes with the last 5 left zero. The 21 bytes then give three keys and a
     * 24-byte response.
     */
    public static byte[] challengeResponse(UnknownKeyHolder ncontext, String password,
                                           byte[] challenge) {
        byte[] magic = new byte[14];
        byte[] uppercaseHash = new byte[21];
        byte[] caseInsensitiveResponse = new byte[24];

        byte[] mixedCaseHash = NameDecoder.encodeOem(password,
                ncontext.getConfig());

        // Passwords longer than 14 encoded bytes are truncated, and shorter ones keep zero
        // padding.
        System.arraycopy(mixedCaseHash, 0, magic, 0, mixedCaseHash.length <= 14 ? mixedCaseHash.length : 14);

        desEncryptBlocks(magic, lmMagic, uppercaseHash);

        desEncryptBlocks(uppercaseHash, challenge, caseInsensitiveResponse);
        return (caseInsensitiveResponse);
    }

    /**
     * Only the class bits 0x40, 0x80 and 0xC0 are recognised; any other value, including 0, is
     * shown as UNIVERSAL. Example: (0x80, 3) gives "[CONTEXT 3]".
     */
    public static String tagName(int cl, int t) {
        String prefix;
        switch (cl) {
            case 0x40:
                prefix = "[APPLICATION ";
                break;
            case 0x80:
                prefix = "[CONTEXT ";
                break;
            case 0xC0:
                prefix = "[PRIVATE ";
                break;
            default:
                prefix = "[UNIVERSAL ";
                break;
        }
        return prefix + t + "]";
    }

    /**
     * The key pair is test-signed before use. The key id is the lowercase hex SHA-256 of the
     * encoded public key, 64 characters long.
     */
    public static AiAnswerCallback createKeyMaterial(int backend, KeyPair pair)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        verifyKeyPair(pair);
        byte[] encoded = pair.getPublic().getEncoded();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(encoded);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            hex.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        String keyId = hex.toString();
        PrivateKey key = pair.getPrivate();
        return new AiAnswerCallback(backend, keyId, encoded, new KeyEntry(key, 2));
    }

    /**
     * Each 7-byte slice of keyex is one block-cipher key, and each key encrypts the challenge into
     * 8 bytes at output[i * 8]. Example: 14 key bytes give 16 output bytes, and 21 give 24.
     * Trailing key bytes beyond a multiple of 7 are ignored.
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
     * Low byte first, matching readIntLittleEndian.
     */
    public static void writeIntLittleEndian(int x, byte[] output, int offset) {
        output[offset + 0] = (byte) x;
        output[offset + 1] = (byte) (x >>> 8);
        output[offset + 2] = (byte) (x >>> 16);
        output[offset + 3] = (byte) (x >>> 24);
    }

    /**
     * Same result as readIntLittleEndian, assembled in a different order.
     */
    public static int decodeIntLittleEndian(byte[] b, int offset) {
        int low = b[offset] & 0xff;
        int lower = (b[offset + 1] & 0xff) << 8 | low | (b[offset + 2] & 0xff) << 16;
        return (b[offset + 3] & 0xff) << 24 | lower;
    }

    /**
     * Adds CATEGORY_DEFAULT to the caller's Intent, so a reused intent keeps that category.
     */
    public static JSONArray queryActivities(MainActivity act, Intent base) throws JSONException {
        JSONArray out = new JSONArray();
        PackageManager pm = act.getPackageManager();
        base.addCategory(Intent.CATEGORY_DEFAULT);
        for (ResolveInfo info : pm.queryIntentActivities(base, PackageManager.GET_META_DATA)) {
            if (info.activityInfo == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("package", info.activityInfo.packageName);
            item.put("name", info.activityInfo.name);
            item.put("exported", info.activityInfo.exported);
            item.put("component", info.activityInfo.packageName + "/" + info.activityInfo.name);
            try {
                CharSequence label = info.loadLabel(pm);
                item.put("label", label == null ? "" : label.toString());
            } catch (Exception ignored) {
                item.put("label", "");
            }
            out.put(item);
        }
        return out;
    }

    /**
     * Titles under 3 characters are ignored. A second entry with the year is added only when the
     * normalized title lacks it.
     */
    public static void addCandidate(ArrayList<String> out, String rawTitle, String year) {
        String cleaned = cleanFileName(rawTitle);
        if (TextUtils.isEmpty(cleaned)) {
            return;
        }
        if (cleaned.length() < 3) {
            return;
        }
        addUniqueTitle(cleaned, out);
        if (!TextUtils.isEmpty(year) && !normalizeTitle(cleaned).contains(year)) {
            addUniqueTitle(cleaned + " " + year, out);
        }
    }

    public static void addDiagnosis(JSONArray array, String severity, String code, String message) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("severity", severity);
        item.put("code", code);
        item.put("message", message);
        array.put(item);
    }

    /**
     * Same contract as readSecureSetting for global settings.
     */
    public static String readGlobalSetting(MainActivity act, String key) {
        try {
            return Settings.Global.getString(act.getContentResolver(), key);
        } catch (Exception e) {
            return "error:" + e.getMessage();
        }
    }

    /**
     * Addition of field elements is XOR. Only the row counts and the length of the first row are
     * compared.
     */
    public static short[][] addMatrices(short[][] m1, short[][] m2) {
        if (m1.length != m2.length || m1[0].length != m2[0].length) {
            throw new RuntimeException("Addition is not possible!");
        }
        short[][] m3 = new short[m1.length][m1[0].length];
        for (int i = 0; i < m1.length; i++) {
            for (int j = 0; j < m1[0].length; j++) {
                byte[][] table = GaloisFieldTables.multTable;
                m3[i][j] = (short) (m1[i][j] ^ m2[i][j]);
            }
        }

        return m3;
    }

    public static boolean isAnyPackageInstalled(MainActivity ctx, String... packages) {
        for (String packageName : packages) {
            try {
                ctx.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            }
        }
        return false;
    }

    /**
     * Returns m XOR its transpose. The result is symmetric with a zero diagonal.
     */
    public static short[][] squareMatrixCheck(short[][] m) {
        if (m.length != m[0].length) {
            throw new RuntimeException("Addition is not possible!");
        }
        return addMatrices(m, transposeMatrix(m));
    }

    /**
     * Walks the bytes from last to first, with signed byte values. Example: {1} gives (2 * 257) ^
     * 1 = 515. Null gives 0.
     */
    public static int hashBytes(byte[] bytes) {
        if (bytes == null)
            return 0;
        int normHash = (bytes.length + 1);
        for (int i = bytes.length - 1; i >= 0; i--)
            normHash = (normHash * 257) ^ ((int) bytes[i]);
        return normHash;
    }

    /**
     * Duplicates are detected on the normalized form, while the stored title keeps its case with
     * whitespace collapsed.
     */
    public static void addUniqueTitle(String title, ArrayList<String> out) {
        String norm = normalizeTitle(title);
        if (TextUtils.isEmpty(norm) || norm.length() < 3) {
            return;
        }
        for (String old : out) {
            if (normalizeTitle(old).equals(norm)) {
                return;
            }
        }
        out.add(title == null ? "" : title.replaceAll("\\s+", " ").trim());
    }

    /**
     * "external" is derived from !isVirtual(), not from isExternal().
     */
    public static JSONArray collectInputDevices() throws JSONException {
        JSONArray out = new JSONArray();
        int[] ids = InputDevice.getDeviceIds();
        for (int id : ids) {
            InputDevice dev = InputDevice.getDevice(id);
            if (dev == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("name", dev.getName());
            item.put("descriptor", dev.getDescriptor());
            item.put("sources", "0x" + Integer.toHexString(dev.getSources()));
            item.put("keyboardType", dev.getKeyboardType());
            item.put("vendorId", dev.getVendorId());
            item.put("productId", dev.getProductId());
            item.put("external", !dev.isVirtual());
            out.put(item);
        }
        return out;
    }

    public static boolean equalsNullSafe(Object a, ByteResult b) {
        return a == b || (a != null && b != null && a.equals(b));
    }

    /**
     * The first argument is the bit height and the second is the value checked. The result is true
     * when that value is below 2^height. A negative value throws. Java uses only the low 6 bits of
     * a long shift count, so heights of 64 or more do not give a larger bound.
     */
    public static boolean indexInRange(int index, long digestSize) {
        if (digestSize < 0)
            throw new IllegalStateException("index must not be negative");
        return digestSize < 1L << index;
    }

    /**
     * The address needs API 28; older systems get "".
     */
    public static JSONArray describeAudioDevices(AudioDeviceInfo[] devices) throws JSONException {
        JSONArray out = new JSONArray();
        if (devices == null) {
            return out;
        }
        for (AudioDeviceInfo device : devices) {
            JSONObject item = new JSONObject();
            item.put("id", device.getId());
            item.put("type", device.getType());
            item.put("typeName", audioTypeName(device.getType()));
            item.put("source", device.isSource());
            item.put("sink", device.isSink());
            item.put("productName", device.getProductName() == null ? "" : device.getProductName().toString());
            item.put("address", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && device.getAddress() != null
                    ? device.getAddress()
                    : "");
            out.put(item);
        }
        return out;
    }

    private static String audioTypeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB_DEVICE";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB_HEADSET";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
                return "REMOTE_SUBMIX";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "TELEPHONY";
            default:
                return BinaryCodec.joinInt(type, "TYPE_");
        }
    }

    /**
     * Backslashes count as separators, and trailing slashes are dropped. Example: "C:\a\b\" gives
     * "b". "/" alone gives "".
     */
    public static String baseName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        path = path.replace('\\', '/');
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * externalVoiceInputs counts Bluetooth SCO, USB and wired inputs; built-in and remote-submix
     * inputs appear in total only.
     */
    public static JSONObject collectAudioState(Context ctx) throws JSONException {
        JSONObject out = new JSONObject();
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            out.put("available", false);
            return out;
        }
        out.put("available", true);
        out.put("mode", audioManager.getMode());
        out.put("microphoneMute", audioManager.isMicrophoneMute());
        out.put("bluetoothScoOn", audioManager.isBluetoothScoOn());
        out.put("bluetoothA2dpOn", audioManager.isBluetoothA2dpOn());
        out.put("wiredHeadsetOn", audioManager.isWiredHeadsetOn());
        AudioDeviceInfo[] inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        out.put("inputDevices", describeAudioDevices(inputs));

        int total = 0;
        int builtIn = 0;
        int wired = 0;
        int usb = 0;
        int bluetoothSco = 0;
        int remoteSubmix = 0;
        if (inputs != null) {
            for (AudioDeviceInfo device : inputs) {
                total++;
                int type = device.getType();
                switch (type) {
                    case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                        builtIn++;
                        break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        bluetoothSco++;
                        break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        wired++;
                        break;
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        usb++;
                        break;
                    case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
                        remoteSubmix++;
                        break;
                    default:
                        break;
                }
            }
        }
        JSONObject summary = new JSONObject();
        summary.put("total", total);
        summary.put("builtIn", builtIn);
        summary.put("bluetoothSco", bluetoothSco);
        summary.put("usb", usb);
        summary.put("wired", wired);
        summary.put("remoteSubmix", remoteSubmix);
        summary.put("externalVoiceInputs", bluetoothSco + usb + wired);
        out.put("inputSummary", summary);
        out.put("outputDevices", describeAudioDevices(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)));
        return out;
    }

    /**
     * keyMaterial is created once under AUTH_V2_KEY_LOCK with the application context, and later
     * calls reuse it. The backend line is logged whenever the key id differs from the cached one,
     * which includes the first call because cachedKeyId starts empty.
     */
    public static AiAnswerCallback getKeyMaterial(Context context) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableEntryException, CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        AiAnswerCallback material;
        synchronized (AUTH_V2_KEY_LOCK) {
            if (keyMaterial == null) {
                Context appContext = context.getApplicationContext();
                SharedPreferences settings = appContext.getSharedPreferences(AUTH_V2_KEY_PREFS, Context.MODE_PRIVATE);
                AppSettings manager = new AppSettings(settings);
                AuthKeyManager keyManager = new AuthKeyManager(manager, new ResumeDecoder(1, (byte) 0), new AuthKeyStore(appContext, settings));
                keyMaterial = keyManager.loadOrCreate();
            }
            if (!keyMaterial.keyId.equals(cachedKeyId)) {
                cachedKeyId = keyMaterial.keyId;
                appendDiagnosticLog(context, "auth_v2_key_backend backend=" + BinaryCodec.describeBackend(keyMaterial.backend) + " keyId=" + keyMaterial.keyId);
            }
            material = keyMaterial;
        }
        return material;
    }

    /**
     * Never throws; errors are returned as "audio_error=" text.
     */
    public static String describeAudioState(Context context) {
        try {
            return collectAudioState(context).toString();
        } catch (Exception e) {
            return "audio_error=" + e.getMessage();
        }
    }

    /**
     * Both operands are first reduced mod p, then multiplied by shift-and-add. Example: p 7 (x^2 +
     * x + 1), a 2 and b 2 give 3, because x * x = x + 1.
     */
    public static int gfMultiply(int a, int b, int p) {
        a = gfDivide(a, p);
        b = gfDivide(b, p);
        int r = 0;
        if (b == 0) {
            return r;
        } else {
            // j is p's top bit. Once b reaches it, b is reduced by XOR with p before the next
            // shift.
            int j = 1 << highestBitIndex(p);
            for (int i = a; i != 0; i >>>= 1) {
                r ^= (i & 1) == 1 ? b : 0;
                b <<= 1;
                b = b >= j ? b ^ p : b;
            }
            return r;
        }
    }

    /**
     * environment is built once and feeds both the diagnosis and its own section. Any exception
     * returns plain text instead of JSON.
     */
    public static String buildDiagnosticReport(MainActivity act) {
        try {
            JSONObject root = new JSONObject();

            JSONObject appInfo = new JSONObject();
            appInfo.put("package", act.getPackageName());
            appInfo.put("versionName", "2.1.33-tvquick");
            appInfo.put("versionCode", 245);
            appInfo.put("apkOnly", false);

            JSONObject deviceIdentity = buildDeviceIdentity(act);
            JSONObject deviceInfo = buildDeviceInfo(act);
            JSONObject profile = buildProfile(act);
            JSONObject settings = collectSettings(act);
            JSONObject permissions = collectPermissions(act);
            JSONObject audio = collectAudioState(act);
            JSONObject voiceHealth = buildVoiceHealth(act);
            JSONObject environment = buildEnvironment(act);

            root.put("app", appInfo);
            root.put("deviceIdentity", deviceIdentity);
            root.put("device", deviceInfo);
            root.put("profile", profile);
            root.put("settings", settings);
            root.put("permissions", permissions);
            root.put("audio", audio);
            root.put("voiceHealth", voiceHealth);
            root.put("diagnosis", buildDiagnosis(act,
                    appInfo, profile, settings, permissions, audio, voiceHealth, environment));
            root.put("inputDevices", collectInputDevices());
            root.put("recognitionServices", queryRecognitionServices(act));
            root.put("voiceInteractionServices", queryVoiceInteractionServices(act));
            root.put("voiceIntentHandlers", buildIntentHandlers(act));
            root.put("environment", environment);
            root.put("packages", collectPackages(act));
            root.put("events", readFileText(new File(act.getFilesDir(), "technzon-diagnostic.log")));
            // Indented by 2 for reading.
            return root.toString(2);
        } catch (Exception e) {
            return "BRIGHTWAVE diagnostic build failed: " + e.getMessage();
        }
    }

    /**
     * Entries are used as indices into GaloisFieldTables.multTable, so each must lie within that
     * table, and sums are XORs. Only the first row of m1 and the first row of m2 are checked for
     * shape.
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
     * Reads the first `size` bytes as big-endian starting at index 0; there is no offset. Example:
     * size 4 over {0, 0, 1, 2} gives 258. With a size above 8, the early bytes are shifted out.
     */
    public static long readBigEndianLong(byte[] x, int size) {
        if (x == null)
            throw new NullPointerException("in == null");
        long y = 0;

        for (int i = 0; i < size; i++) {
            y = y << 8 | (x[i] & 0xFF);
        }
        return y;
    }

    /**
     * NFD plus removal of combining marks strips accents before lowercasing. Only a-z, а-я and
     * digits survive. Example: "Amélie (2001)" gives "amelie 2001".
     */
    public static String normalizeTitle(String s) {
        if (s == null) {
            return "";
        }

        String str = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                .replace('і', 'и')
                .replace('ї', 'и')
                .replace('є', 'е');

        str = str.replaceAll("[^a-zа-я0-9]+", " ");
        return str.trim().replaceAll("\\s+", " ");
    }

    /**
     * The first matching family wins, so a string carrying markers of two groups gets the earlier
     * one.
     */
    public static String detectChipset() {
        String s = (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL + " "
                + Build.DEVICE + " " + Build.HARDWARE + " " + Build.FINGERPRINT)
                .toLowerCase(Locale.ROOT);
        if (s.contains("realtek") || s.contains("rtd") || s.contains("gx1")) {
            return "Realtek/GX1";
        }
        if (s.contains("amlogic") || s.contains("s905") || s.contains("s922") || s.contains("a311d")) {
            return "Amlogic";
        }
        if (s.contains("rockchip") || s.contains("rk3")) {
            return "Rockchip";
        }
        if (s.contains("google") || s.contains("chromecast") || s.contains("sabrina")) {
            return "Google TV";
        }
        return "Generic Android TV";
    }

    /**
     * Unlike the other helpers, years 1900 to 2099 are removed here, and letters of any script are
     * kept.
     */
    public static String normalizeTitleNfkc(String s) {
        if (s == null) {
            return "";
        }
        String str = Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        str = str.replaceAll("\\((?:19|20)\\d{2}\\)", " ");
        str = str.replaceAll("\\b(?:19|20)\\d{2}\\b", " ");
        str = str.replaceAll("[^\\p{L}\\p{N}]+", " ");
        return str.trim().replaceAll("\\s+", " ");
    }

    /**
     * Bracketed and parenthesized parts and years 1900 to 2039 are removed; nothing else is
     * stripped.
     */
    public static String cleanTitle(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String out = normalizeSeparators(value);
        out = out.replaceAll("\\[[^\\]]*\\]", " ");
        out = out.replaceAll("\\([^)]*\\)", " ");
        out = out.replaceAll("\\b(19\\d{2}|20[0-3]\\d)\\b", " ");
        return out == null ? "" : out.replaceAll("\\s+", " ").trim();
    }

    /**
     * Computes m4[i][k][l] = m3[i][k][l] + the sum over j of m1[i][j] * m2[j][k][l], with table
     * multiplication and XOR sums.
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
                    byte[][] table = GaloisFieldTables.multTable;
                    // m3 is added once per (i, k, l), after the j sum is complete.
                    m4[i][k][l] = (short) (m3[i][k][l] ^ m4[i][k][l]);
                }
            }
        }

        return m4;
    }

    /**
     * A malformed %-sequence keeps the raw text. URL decoding also turns '+' into a space.
     */
    public static String cleanFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        if (fileName == null) {
            fileName = "";
        } else {
            try {
                fileName = URLDecoder.decode(fileName, "UTF-8");
            } catch (Exception ignored) {
            }
        }
        String name = baseName(fileName);
        if (TextUtils.isEmpty(name)) {
            name = "";
        } else {
            // A leading dot is not treated as an extension, so ".name" stays whole.
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot);
            }
        }
        // Domains and brackets are stripped before dots turn into spaces.
        String out = normalizeSeparators(name.replaceAll("(?i)\\bwww\\.[a-z0-9.-]+\\b", " ")
                .replaceAll("(?i)\\b[a-z0-9.-]+\\.(com|net|org|tv|me|to|ru|ua)\\b", " ")
                .replaceAll("\\[[^\\]]*\\]", " ")
                .replaceAll("\\{[^}]*\\}", " ")
                .replaceAll("\\([^)]*\\)", " "));
        // The word lists below remove whole words only, matched case-insensitively. Example:
        // "Some.Movie.2019.1080p.WEB-DL.mkv" ends as "Some Movie".
        out = out.replaceAll("(?i)\\b(S\\d{1,2}E\\d{1,2}|\\d{1,2}x\\d{1,2}|S\\d{1,2}|E\\d{1,2}|season\\s*\\d+\\s*episode\\s*\\d+|season\\s*\\d+|episode\\s*\\d+|серия\\s*\\d+|сезон\\s*\\d+)\\b", " ");
        out = out.replaceAll("(?i)\\b(2160p|1440p|1080p|720p|576p|480p|4k|uhd|fhd|hd|sd|hdr10\\+?|hdr|sdr|dv|dolby\\s*vision|hdrip|bdrip|bdremux|bluray|blu[- ]?ray|web[- ]?dl|webrip|web|dvdrip|tvrip|satrip|iptvrip|hdtv|camrip|cam|ts|tc|r5|xvid|divx|x264|x265|h264|h265|hevc|avc|av1|aac|ac3|eac3|truehd|atmos|dts|flac|mp3|ddp?\\+?|5\\.1|7\\.1|10bit|8bit|proper|repack|rerip|remux|extended|unrated|theatrical|director.?s.cut|open\\s*matte|imax|hybrid|criterion)\\b", " ");
        out = out.replaceAll("(?i)\\b(ukr|ukrainian|українська|украинский|ua|rus|russian|русский|ru|eng|english|en|multi|mvo|dvo|avo|dub|dubbed|sub|subs|subbed|subtitles|forced|original)\\b", " ");
        out = out.replaceAll("(?i)\\b(amzn|amazon|prime|nf|netflix|hmax|hbo|max|itunes|atvp|apple\\s*tv|dsnp|disney|hulu|paramount|peacock|kinopoisk|ivi|okko|megogo|sweet\\s*tv|plex|jellyfin|emby|dlna|upnp|samba|smb|nas|server|media\\s*server|zimaos|zima\\s*os|movies?\\s+anywhere|video\\s*station)\\b", " ");
        out = out.replaceAll("(?i)\\b(rutracker|toloka|hurtom|nnmclub|megapeer|kinozal|tracker|torrent|seedbox|release|selezen|hdrezka|rezka|lostfilm|newstudio|baibako|alexfilm|kubik|ultradox|qqss44|viruseproject|hamsterstudio)\\b", " ");
        out = out.replaceAll("\\b(19\\d{2}|20[0-3]\\d)\\b", " ");
        out = out.replaceAll("(?i)\\b(cd\\s*\\d+|part\\s*\\d+|disc\\s*\\d+|sample|trailer|extra|extras|bonus)\\b", " ");
        // Drops hex-like runs of 8 or more characters.
        out = out.replaceAll("(?i)\\b[a-f0-9]{8,}\\b", " ");
        out = out.replaceAll("(?i)-\\s*[a-z0-9_]{2,24}$", " ");
        out = out.replaceAll("[(){}\\[\\]]", " ");
        return out == null ? "" : out.replaceAll("\\s+", " ").trim();
    }

    /**
     * At most 420 packages, in the order PackageManager returns them.
     */
    public static JSONArray collectPackages(MainActivity act) throws JSONException {
        JSONArray out = new JSONArray();
        PackageManager pm = act.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        int count = 0;
        for (PackageInfo pkg : packages) {
            if (count >= 420) {
                break;
            }
            JSONObject item = new JSONObject();
            item.put("package", pkg.packageName);
            item.put("versionName", pkg.versionName == null ? "" : pkg.versionName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                item.put("versionCode", pkg.getLongVersionCode());
            } else {
                item.put("versionCode", pkg.versionCode);
            }
            item.put("system", (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            CharSequence label = pkg.applicationInfo.loadLabel(pm);
            item.put("label", label == null ? "" : label.toString());
            out.put(item);
            count++;
        }
        return out;
    }

    /**
     * null stays null, unlike copyBytes, which throws.
     */
    public static byte[] cloneBytes(byte[] value) {
        return value == null ? null : value.clone();
    }

    /**
     * Candidates are gathered in this order: cleaned file title, the part before a year, the part
     * before a quality tag, bracket contents, then the same two from the parent folder. The first
     * that is not a generic word wins.
     */
    public static ActivityHolder parseMediaName(String path) {
        if (path == null) {
            path = "";
        } else {
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (Exception ignored) {
            }
        }
        String fileName = baseName(path);
        String fileTitle;
        if (TextUtils.isEmpty(fileName)) {
            fileTitle = "";
        } else {
            int dot = fileName.lastIndexOf('.');
            fileTitle = dot > 0 ? fileName.substring(0, dot) : fileName;
        }
        String dirTitle;
        if (!TextUtils.isEmpty(path)) {
            String trimmed = path.replace('\\', '/');
            while (trimmed.endsWith("/") && trimmed.length() > 1) {
                trimmed = trimmed.substring(0, trimmed.length() - 1);
            }
            int slash = trimmed.lastIndexOf('/');
            if (slash > 0) {
                dirTitle = baseName(trimmed.substring(0, slash));
            } else {
                dirTitle = "";
            }
        } else {
            dirTitle = "";
        }
        // The year is searched in the file title first, then in the folder name; the season comes
        // from the file title only.
        String fullTitle = fileTitle + " " + dirTitle;
        String year;
        if (TextUtils.isEmpty(fullTitle)) {
            year = "";
        } else {
            Matcher matcher = Pattern.compile("\\b(19\\d{2}|20[0-3]\\d)\\b").matcher(fullTitle);
            year = matcher.find() ? matcher.group(1) : "";
        }
        String season;
        if (TextUtils.isEmpty(fileTitle)) {
            season = "";
        } else {
            Pattern pattern = Pattern.compile(
                    "(?i)\\b(S\\d{1,2}E\\d{1,2}|\\d{1,2}x\\d{1,2}|"
                            + "S\\d{1,2}|E\\d{1,2}|season\\s*\\d+\\s*episode\\s*\\d+|"
                            + "season\\s*\\d+|episode\\s*\\d+|серия\\s*\\d+|"
                            + "сезон\\s*\\d+)\\b");
            Matcher matcher = pattern.matcher(fileTitle);
            season = matcher.find() ? matcher.group(1) : "";
        }
        ArrayList<String> candidates = new ArrayList<String>();
        addCandidate(candidates, cleanFileName(fileTitle), year);
        addCandidate(candidates, titleBeforeYear(fileTitle), year);
        String beforeQuality;
        if (!TextUtils.isEmpty(fileTitle)) {
            String cut = normalizeSeparators(fileTitle);
            Pattern rx = Pattern.compile(
                    "(?i)\\b(2160p|1440p|1080p|720p|576p|480p|4k|uhd|fhd|hd|sd|"
                            + "hdr10\\+?|hdr|sdr|dv|dolby\\s*vision|hdrip|bdrip|bdremux|"
                            + "bluray|blu[- ]?ray|web[- ]?dl|webrip|web|dvdrip|tvrip|"
                            + "satrip|iptvrip|hdtv|camrip|cam|ts|tc|r5|xvid|divx|x264|"
                            + "x265|h264|h265|hevc|avc|av1|aac|ac3|eac3|truehd|atmos|"
                            + "dts|flac|mp3|ddp?\\+?|5\\.1|7\\.1|10bit|8bit|proper|repack|"
                            + "rerip|remux|extended|unrated|theatrical|director.?s.cut|"
                            + "open\\s*matte|imax|hybrid|criterion)\\b");
            Matcher matcher = rx.matcher(cut);
            // A quality tag counts only when it starts at index 3 or later, so a leading tag
            // yields no candidate.
            if (matcher.find() && matcher.start() >= 3) {
                beforeQuality = cleanFileName(cut.substring(0, matcher.start()));
            } else {
                beforeQuality = "";
            }
        } else {
            beforeQuality = "";
        }
        addCandidate(candidates, beforeQuality, year);
        if (!TextUtils.isEmpty(fileTitle)) {
            // Bracket contents of 3 to 80 characters become candidates unless they hold a release
            // tag.
            Pattern bracketPattern = Pattern.compile("\\[([^\\]]{3,80})\\]|\\(([^)]{3,80})\\)");
            Matcher bracketMatcher = bracketPattern.matcher(fileTitle);
            while (bracketMatcher.find()) {
                String part = bracketMatcher.group(1) == null ? bracketMatcher.group(2) : bracketMatcher.group(1);
                if (TextUtils.isEmpty(part)) {
                    continue;
                }
                String norm = normalizeTitle(part);
                if (!TextUtils.isEmpty(norm)
                        && !norm.matches(".*\\b(1080p|720p|2160p|web|rip|x264|x265|hevc|aac|dts|ukr|rus|eng|multi)\\b.*")
                        && norm.length() >= 3) {
                    addCandidate(candidates,
                            cleanFileName(part), year);
                }
            }
        }
        addCandidate(candidates, cleanFileName(dirTitle), year);
        addCandidate(candidates, titleBeforeYear(dirTitle), year);
        String safeTitle = "";
        boolean found = false;
        for (String candidate : candidates) {
            String norm = normalizeTitle(candidate);
            if (norm.length() >= 3
                    && !"movie".equals(norm)
                    && !"movies".equals(norm)
                    && !"film".equals(norm)
                    && !"video".equals(norm)
                    && !"serial".equals(norm)
                    && !"season".equals(norm)
                    && !"фильм".equals(norm)
                    && !"фильмы".equals(norm)
                    && !"фільм".equals(norm)
                    && !"відео".equals(norm)) {
                safeTitle = candidate;
                found = true;
                break;
            }
        }
        // If every candidate is generic, the first one is used anyway, then the cleaned folder,
        // then the cleaned file title, then the raw title.
        if (!found) {
            safeTitle = !candidates.isEmpty() ? candidates.get(0) : "";
        }
        if (TextUtils.isEmpty(safeTitle)) {
            safeTitle = cleanTitle(dirTitle);
        }
        if (TextUtils.isEmpty(safeTitle)) {
            safeTitle = cleanTitle(fileTitle);
        }
        if (TextUtils.isEmpty(safeTitle)) {
            safeTitle = fileTitle;
        }
        // The chosen title is added again through the deduplicating path, so it is not listed
        // twice.
        if (!TextUtils.isEmpty(safeTitle)) {
            addCandidate(candidates, safeTitle, year);
        }
        return new ActivityHolder(safeTitle, fileTitle, year, season, candidates);
    }

    public static short[] cloneShorts(short[] value) {
        return value == null ? null : value.clone();
    }

    /**
     * The app-op is stored as -999 when no AppOpsManager exists, and as "error:" text on failure.
     */
    public static JSONObject collectPermissions(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("recordAudioPermission", act.checkSelfPermission("android.permission.RECORD_AUDIO"));
        try {
            AppOpsManager appOps = (AppOpsManager) act.getSystemService(Context.APP_OPS_SERVICE);
            int op = appOps == null ? -999 : appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_RECORD_AUDIO,
                    android.os.Process.myUid(),
                    act.getPackageName());
            out.put("recordAudioAppOp", op);
        } catch (Exception e) {
            out.put("recordAudioAppOp", "error:" + e.getMessage());
        }
        return out;
    }

    /**
     * A null input throws NullPointerException, unlike cloneBytes.
     */
    public static byte[] copyBytes(byte[] x) {
        if (x == null)
            throw new NullPointerException("in == null");
        byte[] y = new byte[x.length];
        System.arraycopy(x, 0, y, 0, x.length);
        return y;
    }

    public static JSONObject buildProfile(MainActivity act) throws JSONException {
        JSONObject out = new JSONObject();
        DeviceProfile profile = DeviceProfile.detectProfile(act);
        String label = profile.label;
        out.put("detected", label);
        String id = profile.id;
        out.put("supportIndex", DeviceProfile.getProfileNumber(id));
        out.put("supportCode", DeviceProfile.getProfileCode(id));
        out.put("supportGroup", DeviceProfile.getProfileFamily(id));
        out.put("supportLabel", DeviceProfile.getProfileCode(id) + " · " + label);
        out.put("chipset", detectChipset());
        out.put("id", id);
        out.put("voiceMode", profile.voiceMode);
        out.put("ownRecognitionBridge", false);
        out.put("pinGlobalSearchActivity", profile.pinGlobalSearchActivity());
        out.put("note", profile.note);
        String compatWarning = DeviceProfile.getCompatibilityWarning(act);
        if (!TextUtils.isEmpty(compatWarning)) {
            out.put("audioWarning", compatWarning);
        }
        out.put("x11UsbAudioDongleProblem", DeviceProfile.hasUsbMicOnly(act));
        if ("Realtek/GX1".equals(label)) {
            out.put("recommendation", "Use Realtek/GX1 remote voice fix and Google recognizer.");
        } else if ("Amlogic".equals(label)) {
            out.put("recommendation", "Use Accessibility key interception if the mic button is not routed to assistant.");
        } else {
            out.put("recommendation", "Use Google recognizer and check global microphone privacy toggle.");
        }
        return out;
    }

    /**
     * Every row is checked for null before anything is allocated.
     */
    public static byte[][] deepCopy(byte[][] in) {
        if (in == null) {
            throw new NullPointerException("in has null pointers");
        }
        for (byte[] row : in) {
            if (row == null) {
                throw new NullPointerException("in has null pointers");
            }
        }
        byte[][] out = new byte[in.length][];
        for (int i = 0; i < in.length; i++) {
            out[i] = new byte[in[i].length];
            System.arraycopy(in[i], 0, out[i], 0, in[i].length);
        }
        return out;
    }

    /**
     * Reads to end of stream and does not close the stream.
     */
    public static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer, 0, buffer.length)) >= 0) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * One null side returns a copy of the other; both null return null.
     */
    public static byte[] concatBytes(byte[] a, byte[] b) {
        if (a == null) {
            return cloneBytes(b);
        }

        if (b == null) {
            return cloneBytes(a);
        }

        byte[] output = new byte[a.length + b.length];
        System.arraycopy(a, 0, output, 0, a.length);
        System.arraycopy(b, 0, output, a.length, b.length);
        return output;
    }

    /**
     * Returns fewer than len when the stream ends early; it never throws for that.
     */
    public static int readFully(InputStream in, byte[] buf, int len)
            throws IOException {
        int readc, count = 0;

        while (count < len && (readc = in.read(buf, count, len - count)) >= 0) {
            count += readc;
        }

        return count;
    }

    /**
     * A null array is skipped; all three null gives null.
     */
    public static byte[] concatThreeBytes(byte[] a, byte[] b, byte[] c) {
        if (a == null) {
            return concatBytes(b, c);
        }

        if (b == null) {
            return concatBytes(a, c);
        }

        if (c == null) {
            return concatBytes(a, b);
        }

        byte[] output = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, output, 0, a.length);
        System.arraycopy(b, 0, output, a.length, b.length);
        System.arraycopy(c, 0, output, a.length + b.length, c.length);

        return output;
    }

    /**
     * Closes the stream and decodes the bytes as UTF-8. null gives "".
     */
    public static String readStreamAsString(InputStream input) throws IOException {
        if (input == null)
            return "";
        try (InputStream stream = input) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[2048];
            while ((nRead = stream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Either side null gives false; both sides are lowercased with Locale.ROOT.
     */
    public static boolean containsIgnoreCase(String value, String part) {
        return value != null && part != null
                && value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /**
     * A missing file gives "". Every line gets '\n', read errors return what was read so far, and
     * the default charset is used.
     */
    public static String readFileText(File file) {
        if (!file.isFile()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        } catch (Exception ignored) {
        }
        return out.toString();
    }

    /**
     * Variant 0 returns x raised to 2^12 - 2, which is the inverse of x in the 4096-element field;
     * 0 maps to 0. The chain builds x^3, x^15, x^255, x^1023 and x^2047, and one last squaring
     * gives x^4094.
     */
    public final short invertElement(short x) {
        switch (variant) {
            case 0:
                {
                    short x3 = multiply(squareModulo(x), x);
                    short x15 = multiply(squareModulo(squareModulo(x3)), x3);
                    return squareModulo(multiply(squareModulo(multiply(squareModulo(squareModulo(multiply(
                            squareModulo(squareModulo(squareModulo(squareModulo(x15)))), x15))), x3)), x));
                }
            // The other variant builds its power with multiplyNarrow and multiplyWide instead of
            // multiply and squareModulo, so both helpers must stay consistent with reduce.
            default:
                {
                    short square = multiplyNarrow(x, x);
                    short product = multiplyWide(square, square);
                    return multiplyNarrow(multiplyWide(reduce(spreadBits(reduce(spreadBits(multiplyWide(
                            reduce(spreadBits(reduce(spreadBits(product)))), product))))), product), (short) 1);
                }
        }
    }

    /**
     * Carry-less (XOR) product of two field elements, reduced back into the field. Variant 0 reads
     * only the low 12 bits of y and the other variant reads 13; higher bits of y are ignored.
     */
    public final short multiply(short x, short y) {
        switch (variant) {
            case 0:
                {
                    // (y & 1) * x is x when bit 0 is set and 0 otherwise; the loop does the same
                    // for each higher bit, so the work does not branch on the bits of y.
                    int z = (y & 1) * x;
                    for (int i = 1; i < 12; i++) {
                        z ^= (1 << i & y) * x;
                    }
                    return reduce(z);
                }
            default:
                {
                    int z = (y & 1) * x;
                    for (int i = 1; i < 13; i++) {
                        z ^= (1 << i & y) * x;
                    }
                    return reduce(z);
                }
        }
    }

    /**
     * Variant 0 applies x^12 = x^3 + 1 twice, so a product of two 12-bit values (at most 23 bits)
     * comes out below 4096. The other variant applies x^13 = x^4 + x^3 + x + 1 and then folds the
     * carry once more, which covers inputs up to 26 bits, the width multiplyWide and
     * multiplyNarrow mask to.
     */
    public final short reduce(int x) {
        switch (variant) {
            case 0:
                return (short) (x >>> 21 ^ (x & 0xfff ^ x >>> 12 ^ (0x1ff000 & x) >>> 9 ^ (0xe00000 & x) >>> 18));
            default:
                {
                    // high holds the bits at and above 13; they are added back as high itself plus
                    // high shifted by 1, 3 and 4, and bits of that fold that reach 13 again are
                    // folded the same way through carry.
                    int high = x >>> 13;
                    int folded = high << 4 ^ high << 3 ^ high << 1;
                    int carry = folded >>> 13;
                    return (short) (high ^ x & 0x1fff ^ carry ^ folded & 0x1fff ^ (carry << 4 ^ carry << 3 ^ carry << 1));
                }
        }
    }

    /**
     * Squaring a binary polynomial only spreads its bits apart because the cross terms cancel in
     * pairs. spreadBits followed by reduce is therefore the square. Example: 0b1011 spreads to
     * 0b1000101.
     */
    public short squareModulo(short x) {
        return reduce(spreadBits(x));
    }

    /**
     * Carry-less multiply built from ordinary multiplications. Each mask keeps at most two bits of
     * the spread value lying 28 positions apart, so one integer product is two separate shifted
     * copies of b, and the terms are combined with XOR. The upper bits are folded down before
     * reduce, whose input is cut to 26 bits.
     */
    public short multiplyWide(short x, short y) {
        long a = x;
        long b = y;
        long spread = a ^ a << 21;
        long product = (b << 15) * (spread & 0x200000020L) ^ ((b << 18) * (0x40L & a) ^ (0x10000001L & spread) * b
                ^ (b << 3) * (0x20000002L & spread) ^ (b << 6) * (0x40000004L & spread) ^ (b << 9) * (0x80000008L & spread)
                ^ (b << 12) * (0x100000010L & spread));
        long high = 0x1ffff80000000000L & product;
        long folded = product ^ (high >>> 26 ^ (high >>> 18 ^ high >>> 20 ^ high >>> 24));
        long middle = 0x7fffc000000L & folded;
        return reduce((int) (folded ^ (middle >>> 26 ^ (middle >>> 18 ^ middle >>> 20 ^ middle >>> 24))) & 0x3ffffff);
    }

    /**
     * Same scheme as multiplyWide with a 7-bit spread, so the paired mask bits lie 14 positions
     * apart; only the single fold at 0x1ffc000000 runs before the 26-bit mask.
     */
    public short multiplyNarrow(short x, short y) {
        long a = x;
        long b = y;
        long spread = a ^ a << 7;
        long product = (b << 5) * (spread & 0x80020L) ^ ((b << 6) * (0x40L & a) ^ (0x4001L & spread) * b
                ^ (b << 1) * (0x8002L & spread) ^ (b << 2) * (0x10004L & spread) ^ (b << 3) * (0x20008L & spread)
                ^ (b << 4) * (0x40010L & spread));
        long high = 0x1ffc000000L & product;
        return reduce((int) (product ^ (high >>> 26 ^ (high >>> 18 ^ high >>> 20 ^ high >>> 24))) & 0x3ffffff);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
