// Stand-in for the host platform: a temporary file cache whose files can be read back.
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.cache.TempFileCache;

/**
 * A temporary file cache whose files are read back by the configKey and id of their URL.
 */
public interface TempFileCacheDownloadable extends TempFileCache {

    /**
     * @return the file, or null when it is gone
     */
    Content get(String configKey, String id);

    /**
     * A kept file.
     */
    class Content {

        private final String filename;
        private final byte[] bytes;

        public Content(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }

        public String getFilename() {
            return filename;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }
    }
}
