// Stand-in for androidx.work's Data (minified e_2): the key-value input a worker gets.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public class e_2 {
    public static class a {
        private final Map<String, Object> values = new HashMap<>();

        public a f(String key, String value) {
            values.put(key, value);
            return this;
        }

        public a e(String key, int value) {
            values.put(key, value);
            return this;
        }

        public e_2 a() {
            return new e_2(new HashMap<>(values));
        }
    }

    private final Map<String, Object> values;

    e_2(Map<String, Object> values) {
        this.values = values;
    }

    public String j(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int h(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }
}
