package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

/**
 * Reads the result of an entity operation that JobRun returns.
 */
final class ValidatorResults {

    private ValidatorResults() {
    }

    /**
     * @return the messages of the operation's errors, in order
     */
    static List<String> messages(JSONObject out) {
        // Each error entry is cast to JSONObject, so an entry of any other type throws
        // ClassCastException.
        return out.getJSONObject("result").getJSONArray("errors").stream()
                .map(e -> ((JSONObject) e).getString("message")).collect(Collectors.toList());
    }

    /**
     * @return the ids that went through the validators
     */
    static List<Object> passed(JSONObject out) {
        // This returns the JSONArray in out, not a copy, so changes to the list change out.
        return out.getJSONObject("result").getJSONArray("successPkIds");
    }
}
