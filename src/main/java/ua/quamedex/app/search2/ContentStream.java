/*
 * An ASN.1 object and resource handle whose content opens as an InputStream.
 */
package ua.quamedex.app.search2;

import java.io.InputStream;

public interface ContentStream extends Asn1Object, ResourceHandle {
    InputStream open();
}
