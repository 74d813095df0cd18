package kd.tmc.fpm.business.spread.export;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.Tuple;

/**
 * Exports a report to a file and gives the file's download url.
 */
public interface IReportFormsExport {

    /**
     * Time in seconds that the exported temporary file stays downloadable.
     */
    int TMP_FILE_TIMEOUT = 10000;

    /**
     * @return whether the export succeeded, with the download url, or the reason it failed
     */
    Tuple<Boolean, String> export();

    /**
     * Saves the content as a temporary file of the given name.
     *
     * @return the file's download url
     */
    default String createTmpfile(InputStream inStream, String name) {
        // The file lives in the common temp file cache, so the url stops working once
        // TMP_FILE_TIMEOUT has passed.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, inStream, TMP_FILE_TIMEOUT);
    }
}
