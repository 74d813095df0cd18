// Stand-in for the host platform.
package kd.bos.service.metadata.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip of text: the compressed bytes travel as Base64 text.
 */
public class GzipUtils {

    /**
     * @return the text in the charset, gzipped, as Base64
     */
    public static String compress(String text, String charsetName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(charsetName));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * @return the text that {@link #compress(String, String)} gave the Base64 of
     */
    public static String uncompress(String compressed, String charsetName) throws IOException {
        byte[] bytes = Base64.getMimeDecoder().decode(compressed.trim());
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(gzip.readAllBytes(), charsetName);
        }
    }
}
