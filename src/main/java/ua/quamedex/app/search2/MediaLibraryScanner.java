/*
 * Builds and searches a catalog of video files found on device storage, SMB shares and DLNA
 * ContentDirectory servers. scanSource walks one source: a recursive directory walk for storage, a
 * walk over SMB credential candidates, or a breadth-first SOAP Browse for DLNA. It caps the result
 * at 1200 items, drops duplicate search titles, merges the rest into an items JSON array in
 * SharedPreferences and rewrites the source list with a fresh count. scanNetwork discovers DLNA
 * servers over SSDP and scanStorage builds one fixed storage source, and both feed scanSource.
 * searchItems reads the stored items back, matches normalized text and turns hits into
 * SearchResult entries that carry VIEW intents.
 */
package ua.quamedex.app.search2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jcifs.CIFSContext;
import jcifs.SmbResourceLocator;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.context.CIFSContextCredentialWrapper;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.util.Crypto;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ua.quamedex.app.MainActivity;
import ua.quamedex.app.local.TzSmbMd4Provider;

/**
 * Instances keep only the application context and read and write the PREFS preferences file. The
 * static helpers hold no state apart from smbProviderInstalled.
 */
public final class MediaLibraryScanner {
    private static final String PREFS = "local_media_library";
    private static final String SWITCHER_PROVIDER_ID = "ua.quamedex.localmedia";
    private static final String KEY_SOURCES = "sources";
    private static final String KEY_ITEMS = "items";
    /**
     * Checked before each recursion and before each add, so a single scanSource call can return
     * exactly this many items but never more.
     */
    private static final int MAX_MEDIA_FILES_PER_SOURCE = 1200;
    /**
     * Also bounds the local storage walk in scanDirectory. The starting directory is depth 0, so a
     * directory reached at depth 17 is never listed.
     */
    private static final int SMB_MAX_DEPTH = 16;
    /**
     * Containers are queued only while the current depth is below this value, so the object IDs
     * browsed are the root "0" (depth 0), its containers (1) and their containers (2).
     */
    private static final int DLNA_MAX_BROWSE_DEPTH = 2;
    /**
     * Static, so it is shared by every instance. createSmbClient reads and sets it only while
     * holding the class lock.
     */
    public static boolean smbProviderInstalled;
    public final Context context;

    public MediaLibraryScanner(MainActivity mainActivity) {
        // Keeps the application context rather than the activity, so preference access and package
        // lookups do not depend on the activity's lifetime.
        this.context = mainActivity.getApplicationContext();
    }

    /**
     * Depth-first walk that appends to the caller's list, which is shared across recursive calls.
     * The cap is tested against that shared list, so a deep branch can use up the whole budget.
     * Listing failures surface as SmbException and are left to the caller's credential loop.
     */
    public static void scanSmbDirectory(SmbFile dir, SourceConfig sourceConfig, ArrayList<LocalMediaItem> items, int depth) throws SmbException {
        if (items.size() >= MAX_MEDIA_FILES_PER_SOURCE || depth > SMB_MAX_DEPTH || !dir.isDirectory()) {
            return;
        }
        SmbFile[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (SmbFile child : children) {
            if (items.size() >= MAX_MEDIA_FILES_PER_SOURCE) {
                return;
            }
            if (child.isDirectory()) {
                scanSmbDirectory(child, sourceConfig, items, depth + 1);
            } else {
                // The file name is taken from the locator's URL path. Scanning starts at the
                // second-to-last character so a trailing slash is skipped, then moves back to the
                // previous '/'. For example "/Movies/2010/Film.2010.mkv" gives "Film.2010.mkv".
                SmbResourceLocator entry = child.getLocator();
                String urlPath = entry.getURLPath();
                String name = entry.getShare();
                String fileName;
                if (urlPath.length() > 1) {
                    int lastSlashIdx = urlPath.length() - 2;
                    while (urlPath.charAt(lastSlashIdx) != '/') {
                        lastSlashIdx--;
                    }
                    fileName = urlPath.substring(++lastSlashIdx);
                } else if (name != null) {
                    fileName = name + "/";
                } else {
                    URL entryUrl = entry.getURL();
                    fileName = entryUrl.getHost().length() > 0 ? entryUrl.getHost() + "/" : "smb://";
                }
                if (isVideoFile(fileName)) {
                    LocalMediaTmdbCallback media = parseMediaName(entry.getURL().toString());
                    items.add(new LocalMediaItem(
                            SourceType.SAMBA,
                            sourceConfig.id,
                            (String) media.title,
                            (String) media.originalTitle, joinDetails(sourceConfig.name, media), entry.getURL().toString(), "",
                            System.currentTimeMillis()));
                }
            }
        }
    }

    /**
     * Local-storage version of the SMB walk, with the same cap and depth limit. Unreadable,
     * missing or non-directory inputs return quietly, and a null listing (for example when access
     * is denied) is treated as empty.
     */
    public static void scanDirectory(File dir, SourceConfig sourceConfig, ArrayList<LocalMediaItem> items, int depth) {
        if (items.size() >= MAX_MEDIA_FILES_PER_SOURCE || depth > SMB_MAX_DEPTH || dir == null || !dir.isDirectory() || !dir.canRead()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (items.size() >= MAX_MEDIA_FILES_PER_SOURCE) {
                return;
            }
            if (child != null && !child.isHidden()) {
                if (child.isDirectory()) {
                    String name = child.getName();
                    // Skips every "Android" folder, where app-specific directories live (see
                    // resolveStorageRoot), and Windows recycle bins, at any depth and regardless
                    // of letter case.
                    if (!"Android".equalsIgnoreCase(name) && !"$RECYCLE.BIN".equalsIgnoreCase(name)) {
                        scanDirectory(child, sourceConfig, items, depth + 1);
                    }
                } else {
                    String path = child.getAbsolutePath();
                    if (isVideoFile(path)) {
                        LocalMediaTmdbCallback parsed = parseMediaName(path);
                        items.add(new LocalMediaItem(
                                SourceType.STORAGE,
                                sourceConfig.id,
                                (String) parsed.title,
                                (String) parsed.originalTitle,
                                joinDetails(sourceConfig.name, parsed),
                                Uri.fromFile(child).toString(),
                                "",
                                System.currentTimeMillis()));
                    }
                }
            }
        }
    }

    // Maps an app-specific directory to the storage root above its "Android" folder
    public static File resolveStorageRoot(File file) {
        // Example: "/storage/emulated/0/Android/data/pkg/files" is walked upward until
        // "/storage/emulated/0/Android" matches, and "/storage/emulated/0" is returned. With no
        // "Android" ancestor, the input itself comes back. A null input returns null.
        if (file == null) {
            return null;
        }
        File current = file;
        while (current != null && current.getParentFile() != null) {
            // Backslashes become '/' so the regex also matches Windows-style paths. The loop stops
            // before the filesystem root, because the root has no parent.
            String path = current.getAbsolutePath().replace('\\', '/');
            if (path.matches(".*/Android$")) {
                return current.getParentFile();
            }
            current = current.getParentFile();
        }
        return file;
    }

    /**
     * A null value is added as "". Values are compared after trimming, so " WORKGROUP" and
     * "WORKGROUP" count as one entry. The lookup is a linear scan, which suits the few entries
     * used here.
     */
    public static void addUniqueValue(String value, ArrayList<String> values) {
        String trimmed = value == null ? "" : value.trim();
        for (String existing : values) {
            if (TextUtils.equals(existing, trimmed)) {
                return;
            }
        }
        values.add(trimmed);
    }

    public static void addUniqueDirectory(ArrayList<File> dirs, File dir) {
        // Only readable directories that exist are kept. Duplicates are judged by the plain
        // absolute-path string, so two different paths that lead to the same place are both kept.
        if (dir == null || !dir.exists() || !dir.isDirectory() || !dir.canRead()) {
            return;
        }
        String path = dir.getAbsolutePath();
        for (File existing : dirs) {
            if (existing != null && TextUtils.equals(existing.getAbsolutePath(), path)) {
                return;
            }
        }
        dirs.add(dir);
    }

    /**
     * Builds the key used to spot duplicates in scanSource and searchItems. It cleans and
     * normalizes the first non-empty of title, originalTitle and url, then appends the first year
     * from 1900 to 2039 found in details plus url.
     */
    public static String buildSearchTitle(LocalMediaItem localMediaItem) {
        String title = firstNonEmpty(localMediaItem.title, localMediaItem.originalTitle, localMediaItem.url);
        String cleanTitle = TzDiagnosticsUtil.cleanFileName(title);
        String detailsAndUrl = localMediaItem.details + " " + localMediaItem.url;
        String year = "";
        if (!TextUtils.isEmpty(detailsAndUrl)) {
            // Word boundaries mean "Film.2010.mkv" yields 2010, but "Film_2010" does not, because
            // '_' is a word character. With details "NAS · 2010" and a cleaned title "Film", the
            // key becomes "film 2010".
            Matcher matcher = Pattern.compile("\\b(19\\d{2}|20[0-3]\\d)\\b").matcher(detailsAndUrl);
            if (matcher.find()) {
                year = matcher.group(1);
            }
        }
        String searchTitle = normalizeText(cleanTitle);
        if (!TextUtils.isEmpty(year)) {
            searchTitle += " " + year;
        }
        return searchTitle.trim();
    }

    /**
     * Returns the trimmed text of the first matching descendant, at any depth and not only a
     * direct child, or "" when the element is null, the tag name is empty or nothing matches.
     */
    public static String childText(Element element, String tagName) {
        if (element != null) {
            if (!TextUtils.isEmpty(tagName)) {
                NodeList elementsByTagName = element.getElementsByTagName(tagName);
                // The parser is not namespace-aware, so tag names keep their prefixes. When
                // "dc:title" finds nothing, the bare name after the colon is tried.
                if (elementsByTagName.getLength() == 0 && tagName.contains(":")) {
                    elementsByTagName = element.getElementsByTagName(tagName.substring(tagName.indexOf(':') + 1));
                }
                if (elementsByTagName.getLength() == 0) {
                    return "";
                }
                Node item = elementsByTagName.item(0);
                return item != null && item.getTextContent() != null ? item.getTextContent().trim() : "";
            }
        }
        return "";
    }

    /**
     * Fetches a UPnP device description and returns a DLNA source for the first service whose type
     * mentions ContentDirectory and that has a control URL. Any failure along the way, such as
     * network, parsing or a malformed URL, yields null.
     */
    public static SourceConfig fetchDlnaSource(String locationUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(locationUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(7000);
            Document description = parseXml(readResponseBody(connection));
            NodeList services = description.getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++) {
                Element element = (Element) services.item(i);
                String serviceType = childText(element, "serviceType");
                if (serviceType != null && serviceType.contains("ContentDirectory")) {
                    String controlUrl = childText(element, "controlURL");
                    if (!TextUtils.isEmpty(controlUrl)) {
                        // friendlyName is the first one anywhere under the root, so an embedded
                        // device's name can be chosen. When it is empty the source is named
                        // "DLNA".
                        String friendlyName = childText(description.getDocumentElement(), "friendlyName");
                        String resolved = new URL(new URL(locationUrl), controlUrl).toString();
                        // The id is derived from the resolved control URL, so rediscovering the
                        // same server reproduces the same id and replaces that server's earlier
                        // items. Credentials are empty, and the scan time and item count start at
                        // zero.
                        return new SourceConfig(

                                SourceConfig.computeId(StorageType.DLNA, resolved),

                                StorageType.DLNA,

                                TextUtils.isEmpty(friendlyName) ? "DLNA" : friendlyName,
                                resolved,
                                "",
                                "", "", 0L, 0);
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Skips only null and "". A string of spaces counts as non-empty and is returned.
     */
    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    public static String parseLocationHeader(String response) {
        String prefix = ("location").toLowerCase(Locale.ROOT) + ":";
        for (String line : response.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                return trimmed.substring(prefix.length()).trim();
            }
        }
        return "";
    }

    /**
     * Any exception from initProvider leads to the reflective path below. Failures in that path,
     * such as the field not existing, propagate as declared.
     */
    public static void installCryptoProvider(TzSmbMd4Provider provider) throws IllegalAccessException, NoSuchFieldException {
        try {
            Crypto.initProvider(provider);
        } catch (Exception e) {
            // Already initialized: replace the provider through reflection
            Field providerField = Crypto.class.getDeclaredField("provider");
            providerField.setAccessible(true);
            providerField.set(null, provider);
        }
    }

    /**
     * Classifies a failure as a credential rejection from its message text or its class name, both
     * lowercased. A null message becomes the string "null" and matches nothing. Only failures
     * classified here let the credential loops move on to the next context.
     */
    public static boolean isAuthError(Exception exc) {
        String message = String.valueOf(exc.getMessage()).toLowerCase(Locale.ROOT);
        String className = exc.getClass().getName().toLowerCase(Locale.ROOT);
        if (message.contains("access is denied") || message.contains("logon failure") || message.contains("unknown user")) {
            return true;
        }
        if (message.contains("bad password") || message.contains("status_access_denied") || message.contains("status_logon_failure")) {
            return true;
        }
        return className.contains("smbauthexception");
    }

    public static boolean isVideoFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String lowerPath = path.toLowerCase(Locale.ROOT);
        return lowerPath.endsWith(".mkv") || lowerPath.endsWith(".mp4") || lowerPath.endsWith(".avi")
                || lowerPath.endsWith(".mov") || lowerPath.endsWith(".m4v") || lowerPath.endsWith(".ts")
                || lowerPath.endsWith(".m2ts") || lowerPath.endsWith(".webm") || lowerPath.endsWith(".wmv")
                || lowerPath.endsWith(".flv") || lowerPath.contains("video/");
    }

    /**
     * Tries each credential context in order. The first context that lists the server's root wins.
     * An auth failure moves on to the next context, and any other failure is rethrown at once. If
     * every context fails with an auth error, the last error is thrown. Returns sorted, distinct
     * URL strings of the directory entries.
     */
    public static List listSmbShares(String serverUrl, String user, String password, String domain) {
        try {
            String rootUrl = normalizeSmbUrl(serverUrl);
            Exception error = null;
            Iterator<CIFSContext> it = buildSmbContexts(user, password, domain).iterator();
            while (true) {
                if (it.hasNext()) {
                    CIFSContext smbContext = it.next();
                    try {
                        ArrayList shareUrls = new ArrayList();
                        SmbFile[] files = new SmbFile(rootUrl, smbContext).listFiles();
                        // A null listing returns the empty list immediately, without trying
                        // further contexts.
                        if (files == null) {
                            return shareUrls;
                        }
                        for (SmbFile file : files) {
                            if (file != null && file.isDirectory()) {

                                String smbUrl = file.getLocator().getURL().toString();
                                if (!TextUtils.isEmpty(smbUrl) && !shareUrls.contains(smbUrl)) {
                                    shareUrls.add(smbUrl);
                                }
                            }
                        }
                        Collections.sort(shareUrls);
                        return shareUrls;
                    } catch (Exception exc) {
                        error = exc;
                        if (!isAuthError(error)) {
                            throw error;
                        }
                    }
                } else if (error != null) {
                    throw error;
                } else {
                    return Collections.emptyList();
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow throws on its own. The throw keyword here only satisfies the method's
            // return rules, and the original exception reaches the caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Empty parts are skipped, so "NAS", "2010" and no season tag give "NAS · 2010".
     */
    public static String joinDetails(String sourceName, LocalMediaTmdbCallback media) {
        ArrayList<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(sourceName)) {
            parts.add(sourceName);
        }
        // Year and season come from TzDiagnosticsUtil through parseMediaName and may be null,
        // which isEmpty treats as absent.
        String year = (String) media.year;

        if (!TextUtils.isEmpty(year)) {
            parts.add(year);
        }
        String season = (String) media.season;
        if (!TextUtils.isEmpty(season)) {
            parts.add(season);
        }
        return TextUtils.join(" \u00b7 ", parts);
    }

    /**
     * NFD splits accented letters so their combining marks can be removed. After that, case is
     * lowered, the listed Cyrillic letters are folded (ё and є to е, і and ї to и), and every run
     * outside a-z, а-я and 0-9 becomes one space. Example: "Amélie (2001)" becomes "amelie 2001".
     * Letters from any other script disappear.
     */
    public static String normalizeText(String text) {
        if (text == null) {
            return "";
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase(Locale.ROOT)
                .replace('\u0451', '\u0435')
                .replace('\u0456', '\u0438')
                .replace('\u0457', '\u0438')
                .replace('\u0454', '\u0435')
                .replaceAll("[^a-z\u0430-\u044f0-9]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    public static String normalizeSmbUrl(String url) {
        String value = url == null ? "" : url.trim();
        if (value.startsWith("\\\\")) {
            value = "smb://" + value.substring(2).replace('\\', '/');
        }
        if (!value.startsWith("smb://")) {
            value = "smb://" + value;
        }
        if (!value.endsWith("/")) {
            value = value + "/";
        }
        return value;
    }

    public static LocalMediaTmdbCallback parseMediaName(String name) {
        ActivityHolder parsedMediaName = TzDiagnosticsUtil.parseMediaName(name);
        // The parser's fileTitle becomes the item's originalTitle, so that field holds a title
        // taken from the file name and not a separate original-language title.
        return new LocalMediaTmdbCallback(parsedMediaName.title, (String) parsedMediaName.fileTitle, (String) parsedMediaName.year, (String) parsedMediaName.season);
    }

    public static Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness stays off, so tags keep prefixes such as "dc:title". childText
        // depends on this.
        factory.setNamespaceAware(false);
        // Refuse external entities in documents received from network devices
        try {
            // A parser that rejects these features raises ParserConfigurationException, which is
            // ignored, and parsing then goes ahead without them.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Reads the whole body into memory in 8 KB chunks and decodes it as UTF-8, whatever charset
     * the server declares. HttpURLConnection throws from getInputStream on error statuses, so a
     * failed request surfaces as an IOException.
     */
    public static String readResponseBody(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            InputStream inputStream = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    body.write(buffer, 0, read);
                }
                inputStream.close();
            } catch (Throwable failure) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable closeFailure) {
                        failure.addSuppressed(closeFailure);
                    }
                }
                throw failure;
            }
        } finally {
            // Disconnects on every path, including failures, so one connection is never reused
            // across calls.
            connection.disconnect();
        }
        return body.toString("UTF-8");
    }

    /**
     * Returns a new jcifs context on every call. The MD4 provider is installed once per process
     * under the class lock: any earlier registration with that name is removed, the new one is
     * inserted at top priority and handed to jcifs, then an MD4 lookup checks that it works. If
     * that lookup throws, the flag stays false and the next call repeats the whole setup.
     */
    public static BaseContext createSmbClient() {
        try {
            synchronized (MediaLibraryScanner.class) {
                if (!smbProviderInstalled) {
                    TzSmbMd4Provider provider = new TzSmbMd4Provider();
                    Security.removeProvider("TZSMBMD4");
                    Security.insertProviderAt(provider, 1);
                    installCryptoProvider(provider);
                    MessageDigest.getInstance("MD4", "TZSMBMD4");
                    smbProviderInstalled = true;
                }
            }
            // Negotiates SMB2 while still allowing SMB1, refuses plain-text passwords, resolves
            // names through DNS only, and allows 8 s to connect and 12 s for socket reads and
            // responses.
            Properties properties = new Properties();
            properties.setProperty("jcifs.smb.client.enableSMB2", "true");
            properties.setProperty("jcifs.smb.client.useSMB2Negotiation", "true");
            properties.setProperty("jcifs.smb.client.disableSMB1", "false");
            properties.setProperty("jcifs.smb.client.useExtendedSecurity", "true");
            properties.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");
            properties.setProperty("jcifs.smb.client.connTimeout", "8000");
            properties.setProperty("jcifs.smb.client.soTimeout", "12000");
            properties.setProperty("jcifs.smb.client.responseTimeout", "12000");
            properties.setProperty("jcifs.resolveOrder", "DNS");
            return new BaseContext(new PropertyConfiguration(properties));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Credential candidates tried in order until one is not rejected as an auth failure
    public static ArrayList buildSmbContexts(String user, String password, String domain) {
        // The user name is trimmed but the password is kept as given. Example: domain "HOME" and
        // user "bob" give domains ["HOME", "WORKGROUP", ""], and domain "" with user "bob" gives
        // ["", "WORKGROUP"]. A null domain is stored as "" by addUniqueValue.
        String trimmedUser = user == null ? "" : user.trim();
        String passwordOrEmpty = password == null ? "" : password;
        ArrayList<String> domains = new ArrayList<>();
        addUniqueValue(domain, domains);
        if (TextUtils.isEmpty(domain) && !TextUtils.isEmpty(trimmedUser)) {
            addUniqueValue("WORKGROUP", domains);
        } else {
            addUniqueValue("WORKGROUP", domains);
            addUniqueValue("", domains);
        }
        if (domains.isEmpty()) {
            domains.add("");
        }
        ArrayList contexts = new ArrayList();
        // With neither user nor password, anonymous and guest contexts come first. For example
        // null domain, user and password give four contexts: anonymous, guest, then USER contexts
        // for "" and "WORKGROUP", each with empty credentials.
        if (TextUtils.isEmpty(trimmedUser) && TextUtils.isEmpty(passwordOrEmpty)) {
            BaseContext client = createSmbClient();
            contexts.add(client.withAnonymousCredentials());
            contexts.add(new CIFSContextCredentialWrapper(client, new NtlmPasswordAuthenticator(null, null, null, NtlmPasswordAuthenticator.AuthenticationType.GUEST)));
        }
        for (String candidate : domains) {
            // Each candidate gets its own client from createSmbClient instead of sharing one.
            BaseContext client = createSmbClient();
            String domainName = candidate == null ? "" : candidate.trim();
            contexts.add(new CIFSContextCredentialWrapper(client, new NtlmPasswordAuthenticator(
                    domainName,
                    trimmedUser == null ? "" : trimmedUser.trim(),
                    passwordOrEmpty, NtlmPasswordAuthenticator.AuthenticationType.USER)));
        }
        return contexts;
    }

    /**
     * Returns an empty list when the keyword normalizes to nothing or no stored item matches. Each
     * hit becomes a SearchResult that points at a VIEW intent for its URL. The raw keyword, not
     * the normalized one, is passed into every result.
     */
    public final List searchItems(String keyword, String label) {
        String normalizedKeyword = normalizeText(TzDiagnosticsUtil.cleanFileName(keyword));
        if (TextUtils.isEmpty(normalizedKeyword)) {
            return Collections.emptyList();
        }
        ArrayList<LocalMediaItem> matchedItems = new ArrayList<>();
        for (LocalMediaItem item : (List<LocalMediaItem>) loadItems()) {
            // Title, originalTitle and url are cleaned first, and details are added as they are,
            // so source name, year and season can also be matched.
            String combinedText = normalizeText(TzDiagnosticsUtil.cleanFileName(item.title) + " " + TzDiagnosticsUtil.cleanFileName(item.originalTitle) + " " + TzDiagnosticsUtil.cleanFileName(item.url) + " " + item.details);
            boolean isMatch = combinedText.contains(normalizedKeyword);
            if (!isMatch) {
                // Fall back to requiring every word of three or more letters
                String[] keywordParts = normalizedKeyword.split("\\s+");
                int wordCount = 0;
                isMatch = true;
                for (String part : keywordParts) {
                    if (part.length() >= 3) {
                        wordCount++;
                        if (!combinedText.contains(part)) {
                            isMatch = false;
                            break;
                        }
                    }
                }
                if (wordCount <= 0) {
                    isMatch = false;
                }
            }
            if (isMatch) {
                matchedItems.add(item);
            }
        }
        if (matchedItems.isEmpty()) {
            return Collections.emptyList();
        }
        SearchSuggestion suggestion = new SearchSuggestion(
                SWITCHER_PROVIDER_ID,
                label, null, null, "", null, 2, true, -5000);
        ArrayList<SearchResult> results = new ArrayList<>();
        ArrayList<String> seenKeys = new ArrayList<>();
        for (LocalMediaItem item : matchedItems) {
            // Same key that scanSource uses when it drops duplicates. Among matching items in
            // stored order the first wins, so the same title from two sources still yields two
            // results.
            String key = item.sourceType.name() + ":" + item.sourceId + ":" + buildSearchTitle(item);
            if (seenKeys.contains(key)) {
                continue;
            }
            seenKeys.add(key);
            Intent playIntent = buildViewIntent(item);
            String previewImageUrl = item.imageUrl;
            Uri previewUri = null;
            if (!TextUtils.isEmpty(previewImageUrl)) {
                try {
                    previewUri = Uri.parse(previewImageUrl);
                } catch (Exception ignored) {
                }
            }
            StringBuilder extraInfo = new StringBuilder();

            // Every source type other than DLNA, Watch Later and Storage is labelled "Samba". A
            // subtitle then reads, for example, "Samba · NAS · 2010".
            String typeLabel = item.sourceType == SourceType.DLNA ? "DLNA" : (item.sourceType == SourceType.WATCH_LATER ? "Watch Later" : (item.sourceType == SourceType.STORAGE ? "Storage" : "Samba"));
            extraInfo.append(typeLabel);
            String details = item.details;
            if (!TextUtils.isEmpty(details)) {
                extraInfo.append(" \u00b7 ").append(details);
            }
            String title = firstNonEmpty(item.title, item.originalTitle, item.url);
            String subtitle = extraInfo.toString();
            results.add(new SearchResult(suggestion, title, subtitle, previewUri, null, playIntent, keyword, item.url, null));
        }
        return results;
    }

    /**
     * Builds the playback intent for a stored item. smb and http URLs are passed through
     * unchanged. An empty or unparsable URL leaves the intent without data or type.
     */
    public final Intent buildViewIntent(LocalMediaItem item) {
        Uri videoUri = null;
        String urlString = item.url;
        if (!TextUtils.isEmpty(urlString)) {
            try {
                videoUri = Uri.parse(urlString);
            } catch (Exception ignored) {
                videoUri = null;
            }
        }
        if (videoUri != null && "file".equalsIgnoreCase(videoUri.getScheme())) {
            // Local files are exposed through the app's own content provider
            File videoFile = new File(videoUri.getPath());
            if (this.context != null) {
                Uri.Builder contentUriBuilder = new Uri.Builder().scheme("content")
                        .authority(this.context.getPackageName() + ".files")
                        .appendPath("local-media").appendQueryParameter("path", videoFile.getAbsolutePath());
                videoUri = contentUriBuilder.build();
            } else {
                videoUri = null;
            }
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        if (videoUri != null) {
            intent.setDataAndType(videoUri, "video/*");
        }
        // NEW_TASK lets the intent start from a non-activity context. The read grant lets the
        // receiving player open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Reparses the whole stored JSON on each call, so the cost grows with the size of the catalog.
     */
    public final int countBySource(SourceType sourceType) {
        int count = 0;
        for (LocalMediaItem item : (List<LocalMediaItem>) loadItems()) {
            if (item.sourceType == sourceType) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans one source, stores the result and returns the number of distinct items found. Any
     * exception propagates through sneakyThrow before anything is written, so a failed scan leaves
     * the stored items and sources as they were.
     */
    public final int scanSource(SourceConfig sourceConfig) {
        try {
            String deviceUrl;
            List scannedItems;
            if (sourceConfig.type == StorageType.DLNA) {
                deviceUrl = sourceConfig.url;
                ArrayList<LocalMediaItem> dlnaItems = new ArrayList<>();
                ArrayDeque<BrowseQueueItem> browseQueue = new ArrayDeque<>();
                // Breadth-first queue of container object IDs, starting from the ContentDirectory
                // root "0" at depth 0.
                browseQueue.add(new BrowseQueueItem(0, "0"));
                while (!browseQueue.isEmpty() && dlnaItems.size() < MAX_MEDIA_FILES_PER_SOURCE) {
                    BrowseQueueItem queueItem = browseQueue.removeFirst();
                    String objectId = queueItem.objectId;
                    // Each Browse asks for direct children from index 0 with a count of 100, so at
                    // most the first 100 children of each container are examined. Characters in
                    // the object ID that are special in XML are escaped before it is placed inside
                    // the envelope.
                    String xml = DiagnosticLog.concat(new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><ObjectID>"), objectId == null ? "" : objectId.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"), "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>100</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>");
                    HttpURLConnection connection = (HttpURLConnection) new URL(deviceUrl).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(7000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                    connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"");
                    connection.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
                    Document response = parseXml(readResponseBody(connection));
                    NodeList resultNodes = response.getElementsByTagName("Result");

                    // The Result element holds DIDL-Lite as escaped text, so getTextContent
                    // returns markup that is then parsed a second time.
                    String resultXml = resultNodes.getLength() == 0 ? "" : resultNodes.item(0).getTextContent();
                    if (!TextUtils.isEmpty(resultXml)) {
                        Document resultDoc = parseXml(resultXml);
                        NodeList itemNodes = resultDoc.getElementsByTagName("item");
                        for (int i = 0; i < itemNodes.getLength() && dlnaItems.size() < MAX_MEDIA_FILES_PER_SOURCE; i++) {
                            Element itemElement = (Element) itemNodes.item(i);
                            String resUrl = childText(itemElement, "res");
                            if (isVideoFile(resUrl)) {
                                // Title preference is dc:title, then a bare title, then the
                                // resource URL. If that text yields no title, the resource URL is
                                // parsed instead.
                                String title = firstNonEmpty(childText(itemElement, "dc:title"), childText(itemElement, "title"), resUrl);
                                LocalMediaTmdbCallback media = parseMediaName(title);
                                if (TextUtils.isEmpty((String) media.title)) {
                                    media = parseMediaName(resUrl);
                                }
                                dlnaItems.add(new LocalMediaItem(
                                        SourceType.DLNA, sourceConfig.id,
                                        (String) media.title, (String) media.originalTitle,
                                        joinDetails(sourceConfig.name, media), resUrl, "",
                                        System.currentTimeMillis()));
                            }
                        }
                        if (queueItem.depth < DLNA_MAX_BROWSE_DEPTH) {
                            NodeList containerNodes = resultDoc.getElementsByTagName("container");
                            for (int i = 0; i < containerNodes.getLength(); i++) {
                                // Only containers with a non-empty id attribute are queued, one
                                // level deeper than their parent.
                                Node containerId = containerNodes.item(i).getAttributes() == null ? null : containerNodes.item(i).getAttributes().getNamedItem("id");
                                if (containerId != null && !TextUtils.isEmpty(containerId.getNodeValue())) {
                                    browseQueue.add(new BrowseQueueItem(queueItem.depth + 1, containerId.getNodeValue()));
                                }
                            }
                        }
                    }
                }

                scannedItems = dlnaItems;
            } else if (sourceConfig.type == StorageType.STORAGE) {

                ArrayList<LocalMediaItem> storageResults = new ArrayList<>();
                ArrayList<File> rootDirs = new ArrayList<>();
                Context appCtx = this.context;
                // Candidate roots are the primary external storage, the storage root above each
                // app-specific files and media directory, and each entry under /storage except
                // "emulated" and "self". addUniqueDirectory drops repeats and unreadable ones.
                addUniqueDirectory(rootDirs, Environment.getExternalStorageDirectory());
                File[] filesDirs = appCtx.getExternalFilesDirs(null);
                if (filesDirs != null) {
                    for (File dir : filesDirs) {
                        addUniqueDirectory(rootDirs, resolveStorageRoot(dir));
                    }
                }
                File[] mediaDirs = appCtx.getExternalMediaDirs();
                if (mediaDirs != null) {
                    for (File dir : mediaDirs) {
                        addUniqueDirectory(rootDirs, resolveStorageRoot(dir));
                    }
                }
                File[] storageChildren = new File("/storage").listFiles();
                if (storageChildren != null) {
                    for (File dir : storageChildren) {
                        String dirName = dir == null ? "" : dir.getName();
                        if (!TextUtils.isEmpty(dirName) && !"emulated".equals(dirName) && !"self".equals(dirName)) {
                            addUniqueDirectory(rootDirs, dir);
                        }
                    }
                }
                for (File root : rootDirs) {
                    if (storageResults.size() >= MAX_MEDIA_FILES_PER_SOURCE) {
                        break;
                    }
                    // All roots fill one list, so the 1200 cap is shared across them, and later
                    // roots are skipped once it is reached.
                    scanDirectory(root, sourceConfig, storageResults, 0);
                }

                scannedItems = storageResults;
            } else {
                Exception lastException = null;
                deviceUrl = normalizeSmbUrl(sourceConfig.url);
                // Same credential iteration as listSmbShares. An auth failure part-way through
                // discards that attempt's partial list, and the next context starts from the top
                // again.
                Iterator<CIFSContext> smbContextIterator = buildSmbContexts(sourceConfig.username, sourceConfig.password, sourceConfig.domain).iterator();
                while (true) {
                    if (smbContextIterator.hasNext()) {
                        CIFSContext smbContext = smbContextIterator.next();
                        try {
                            ArrayList<LocalMediaItem> smbItems = new ArrayList<>();

                            scanSmbDirectory(new SmbFile(deviceUrl, smbContext), sourceConfig, smbItems, 0);

                            scannedItems = smbItems;
                            break;
                        } catch (Exception exc) {
                            lastException = exc;
                            if (!isAuthError(lastException)) {
                                throw lastException;
                            }
                        }
                    } else if (lastException != null) {
                        throw lastException;
                    } else {
                        scannedItems = Collections.emptyList();
                        break;
                    }
                }
            }
            List uniqueItems = scannedItems;
            if (uniqueItems != null && !uniqueItems.isEmpty()) {
                ArrayList<LocalMediaItem> filtered = new ArrayList<>();
                ArrayList<String> seenKeys = new ArrayList<>();
                // Drops null items and keeps the first item for each
                // sourceType:sourceId:search-title key, so two files with the same cleaned title
                // and year in one source collapse into one.
                for (LocalMediaItem item : (List<LocalMediaItem>) uniqueItems) {
                    if (item != null) {
                        String dedupKey = item.sourceType.name() + ":" + item.sourceId + ":" + buildSearchTitle(item);
                        if (!seenKeys.contains(dedupKey)) {
                            seenKeys.add(dedupKey);
                            filtered.add(item);
                        }
                    }
                }
                uniqueItems = filtered;
            } else {
                uniqueItems = Collections.emptyList();
            }
            List existingItems = loadItems();
            ArrayList<LocalMediaItem> mergedItems = new ArrayList<>();
            // A Samba scan replaces all Samba items; other sources replace only their own
            for (LocalMediaItem existing : (List<LocalMediaItem>) existingItems) {
                boolean isReplacing;
                // Example: rescanning one Samba share also removes items stored for any other
                // Samba source. Rescanning "Storage" removes only items whose sourceId equals its
                // id.
                if (sourceConfig.type == StorageType.SAMBA) {
                    isReplacing = existing.sourceType == SourceType.SAMBA;
                } else {
                    isReplacing = sourceConfig.id.equals(existing.sourceId);
                }
                if (!isReplacing) {
                    mergedItems.add(existing);
                }
            }
            if (uniqueItems != null) {
                mergedItems.addAll(uniqueItems);
            }

            JSONArray arrayItems = new JSONArray();
            for (LocalMediaItem item : mergedItems) {
                // Items without a URL are left out, as are any whose toJson throws. Neither case
                // is reported.
                if (item != null && !TextUtils.isEmpty(item.url)) {
                    try {
                        arrayItems.put(item.toJson());
                    } catch (Exception ignored) {
                    }
                }
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so loadItems called right after sees the new list.
            this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ITEMS, arrayItems.toString()).apply();
            // Copies the source with the current time and the deduplicated item count.
            SourceConfig updatedSource = new SourceConfig(
                    sourceConfig.id, sourceConfig.type, sourceConfig.name,
                    sourceConfig.url, sourceConfig.username, sourceConfig.password,
                    sourceConfig.domain, System.currentTimeMillis(),
                    uniqueItems.size());
            // Insertion order keeps existing sources in place. Re-putting an existing id updates
            // its value without moving it, and a new id is appended. A Samba scan first drops
            // every stored Samba source, leaving only the one just scanned.
            LinkedHashMap<String, SourceConfig> sourceMap = new LinkedHashMap<>();
            for (SourceConfig src : (List<SourceConfig>) loadSources()) {
                boolean skipUpdate = updatedSource.type == StorageType.SAMBA && src.type == StorageType.SAMBA;
                if (!skipUpdate) {
                    sourceMap.put(src.id, src);
                }
            }
            sourceMap.put(updatedSource.id, updatedSource);
            ArrayList<SourceConfig> sourceList = new ArrayList<>(sourceMap.values());
            JSONArray arraySources = new JSONArray();
            for (SourceConfig src : sourceList) {
                try {
                    arraySources.put(src.toJson());
                } catch (Exception ignored) {
                }
            }
            this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SOURCES, arraySources.toString()).apply();
            return uniqueItems.size();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A missing value, or JSON that fails to parse, yields an empty list, so corrupt data reads as
     * an empty catalog until the next scan overwrites it. Entries without a URL are skipped.
     */
    public final List loadItems() {
        String rawJson = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ITEMS, "");
        if (TextUtils.isEmpty(rawJson)) {
            return Collections.emptyList();
        }
        ArrayList<LocalMediaItem> collected = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(rawJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                LocalMediaItem item = LocalMediaItem.fromJson(jsonArray.optJSONObject(i));
                if (item != null && !TextUtils.isEmpty(item.url)) {
                    collected.add(item);
                }
            }
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
        return collected;
    }

    /**
     * Same rules as loadItems: a parse failure gives an empty list, and sources without a URL are
     * dropped.
     */
    public final List loadSources() {
        String rawJson = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SOURCES, "");
        if (TextUtils.isEmpty(rawJson)) {
            return Collections.emptyList();
        }
        ArrayList<SourceConfig> collected = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(rawJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                SourceConfig source = SourceConfig.fromJson(jsonArray.optJSONObject(i));
                if (source != null && !TextUtils.isEmpty(source.url)) {
                    collected.add(source);
                }
            }
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
        return collected;
    }

    // SSDP discovery of DLNA media servers, then a scan of each one found
    public final int scanNetwork() throws IOException {
        // Sends one M-SEARCH for ContentDirectory services to the SSDP multicast group, then
        // collects replies for about 3.5 s.
        LinkedHashMap<String, SourceConfig> discoveredDevices = new LinkedHashMap<>();
        String msearchPacket = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 2\r\n"
                + "ST: urn:schemas-upnp-org:service:ContentDirectory:1\r\n\r\n";
        byte[] sendBuffer = msearchPacket.getBytes(StandardCharsets.UTF_8);
        DatagramSocket discoverySocket = new DatagramSocket();
        // Each receive waits at most 3 s. A timeout or any other receive error ends collection
        // early, even if time remains in the window.
        discoverySocket.setSoTimeout(3000);
        try {
            InetAddress multicastAddr = InetAddress.getByName("239.255.255.250");
            DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, multicastAddr, 1900);
            discoverySocket.send(sendPacket);
            long endTime = System.currentTimeMillis() + 3500L;
            while (System.currentTimeMillis() < endTime) {
                // Replies longer than 4096 bytes are cut off at that length.
                byte[] receiveBuffer = new byte[4096];
                DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                try {
                    discoverySocket.receive(receivePacket);
                } catch (Exception ignored) {
                    break;
                }
                String response = new String(receivePacket.getData(), 0, receivePacket.getLength(), StandardCharsets.UTF_8);
                String locationUrl = parseLocationHeader(response);
                if (!TextUtils.isEmpty(locationUrl) && !discoveredDevices.containsKey(locationUrl)) {
                    // The description fetch runs inside the listening loop, so its time counts
                    // against the same window. A failed fetch is not recorded, so a later reply
                    // from the same location is fetched again.
                    SourceConfig dlnaSource = fetchDlnaSource(locationUrl);
                    if (dlnaSource != null) {
                        // Devices are keyed by their LOCATION, so repeated answers are fetched once.
                        discoveredDevices.put(locationUrl, dlnaSource);
                    }
                }
            }
        } finally {
            // The socket is closed before scanning begins.
            discoverySocket.close();
        }
        int totalDiscoveredItems = 0;
        ArrayList<SourceConfig> discoveredSourcesList = new ArrayList<>(discoveredDevices.values());
        for (SourceConfig discoveredSource : discoveredSourcesList) {
            // Servers are scanned in discovery order. An exception from one scan stops the rest
            // and reaches the caller.
            totalDiscoveredItems += scanSource(discoveredSource);
        }
        return totalDiscoveredItems;
    }

    public final int scanStorage() {
        SourceConfig storageSource = new SourceConfig(
                SourceConfig.computeId(StorageType.STORAGE, "storage://device"),
                StorageType.STORAGE,
                "Storage", "storage://device", "", "", "", 0L, 0);
        return scanSource(storageSource);
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, and at call sites T is inferred as an unchecked type, so the
        // original throwable propagates unchanged and nothing is wrapped.
        throw (T) thrown;
    }
}
