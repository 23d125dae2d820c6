/*
 * Holds a named list of tagged values and converts it to a name-to-value map; a null list gives an
 * empty map, and a repeated name keeps its last value.
 */
package app.ar.classify;

import java.util.ArrayList;
import java.util.HashMap;

public final class MetricSet {
        public String name;
        public ArrayList<TaggedValue> entries = null;

        public final HashMap<String, Double> toMap() {
            HashMap<String, Double> map = new HashMap<>();
            if (entries != null) {
                for (TaggedValue value : entries) {
                    map.put(value.name, value.value);
                }
            }
            return map;
        }
    }
