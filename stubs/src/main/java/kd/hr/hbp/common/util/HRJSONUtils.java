package kd.hr.hbp.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the HR layer's JSON helper, on Jackson. A whole number in a place the type leaves open (such as
 * the elements of a raw set) is read as a Long.
 */
public class HRJSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

    /** Reads json as type with the given type arguments, e.g. (LinkedHashMap.class, Long.class, LinkedHashSet.class). */
    public static <T> T cast(String json, Class<?> type, Class<?>... typeArgs) throws IOException {
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructParametricType(type, typeArgs));
    }
}
