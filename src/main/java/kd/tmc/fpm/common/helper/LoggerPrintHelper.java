package kd.tmc.fpm.common.helper;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Texts of objects for the log.
 */
public class LoggerPrintHelper {

    private LoggerPrintHelper() {
    }

    /**
     * The elements of the collection, as JSON, one after another separated by commas.
     */
    public static String printCollectionLogger(Collection<?> collection) {
        // A null collection gives null, while an empty one gives an empty string.
        if (collection == null) {
            return null;
        }
        return collection.stream().map(FpmSerializeUtil::serializeJson).collect(Collectors.joining(", "));
    }

    /**
     * The object as JSON.
     */
    public static String printObjectLoggerByJSON(Object object) {
        return FpmSerializeUtil.serializeJson(object);
    }
}
