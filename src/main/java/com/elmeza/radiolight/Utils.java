/*
 * Turns a whole response into a string that the XML pull parser accepts.
 */
package com.elmeza.radiolight;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Reads the stream as UTF-8 and drops whatever stands before the first tag, such as a
     * byte-order mark or blank lines, which the pull parser refuses before an XML declaration.
     */
    public static String cleanXml(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            // read returns -1 only at end of stream, and the finally closes the caller's stream
            // even if a read fails.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        String xml = out.toString("UTF-8");
        // indexOf gives -1 when there is no tag and max turns that into 0, so "Not Found" comes
        // back whole, while two blank lines followed by <rss> become just <rss>.
        return xml.substring(Math.max(0, xml.indexOf('<')));
    }
}
