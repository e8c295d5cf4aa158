package eps.focuspro.ect.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    private static final Logger log = LoggerFactory.getLogger(Utils.class);
    /**
     * Creates a map of two lists by combining them element-wise, allowing each list to be
     * of a different length. If one list is longer than the other, its additional
     * elements are dismissed and a warning is logged.
     *
     * @param keys         The list that hosts all entity keys.
     * @param values       The list that hosts all entity values.
     * @param <K>          The class of list key.
     * @param <V>          The class of list values.
     * @return The map of combined list elements.
     */

    public static <K, V> Map<K, V> zipToMap(List<K> keys, List<V> values) {
        Iterator<K> keyIterator = keys.iterator();
        Iterator<V> valueIterator = values.iterator();
        HashMap<K, V> map = new HashMap<>();
        // Pairs stop at the shorter list, so keys [a, b, c] with values [1, 2] give {a=1, b=2} and
        // a warning. A repeated key keeps the value paired with its last occurrence.
        while (keyIterator.hasNext() && valueIterator.hasNext()) {
            map.put(keyIterator.next(), valueIterator.next());
        }
        if (keyIterator.hasNext() || valueIterator.hasNext()) {
            log.warn("zipped not matching lists - remaining elements dismissed");
        }
        return map;
    }

    /**
     * Transforms all keys in the given map which match the given test by using a given mapping function.
     * The matching keys are collected first, so the map can be mutated safely.
     *
     * @param map The map to be mutated.
     * @param test The filter of keys which should be included.
     * @param mapping The actual mapping function to be performed on each removed key.
     * @param <K> The type of the map's key.
     * @param <V> The type of the map's value.
     */
    public static <K, V> void mapKeys(Map<K, V> map, Predicate<K> test, UnaryOperator<K> mapping) {
        // Collecting the keys first means the map is not removed from or added to while its key
        // set is being streamed.
        Set<K> keysToReplace = map.keySet().stream().filter(test).collect(Collectors.toSet());
        keysToReplace.forEach(key -> {
            K newKey = mapping.apply(key);
            // Remove before put, so a key that maps onto itself keeps its value instead of losing
            // the entry.
            V value = map.remove(key);
            map.put(newKey, value);
        });
    }
}
