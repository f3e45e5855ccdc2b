package kd.bos.entity.operate.interaction;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Stand-in for the user's answers to confirmations: sponsor key to "Yes" or "No", read from JSON. */
public class InteractionConfirmResult {
    private final Map<String, String> results = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public static InteractionConfirmResult fromJsonString(String json) {
        InteractionConfirmResult result = new InteractionConfirmResult();
        if (json != null && !json.trim().isEmpty()) {
            try {
                result.results.putAll(new ObjectMapper().readValue(json, Map.class));
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return result;
    }

    public Map<String, String> getResults() {
        return results;
    }
}
