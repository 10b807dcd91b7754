/*
 * Translates between datatransport Priority constants and small integer codes in both directions.
 * The static block fills the forward HashMap with three fixed pairs and then derives the reverse
 * SparseArray from it, so the two tables agree once the class is loaded. Each lookup throws when
 * its key has no entry.
 */
package priority;

import android.util.SparseArray;

import java.util.HashMap;

import com.google.android.datatransport.Priority;

public final class PriorityMapping {

    public static HashMap<Priority, Integer> valueByPriority = new HashMap<>();
    public static SparseArray<Priority> priorityByValue = new SparseArray<>();

    static {
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);

        for (final Priority priority : valueByPriority.keySet()) {
            // HashMap key order is unspecified, so keys may reach append out of ascending order;
            // SparseArray.append then falls back to an ordered insert.
            priorityByValue.append(valueByPriority.get(priority), priority);
        }
    }

    public static int getValue(final Priority priority) {
        final Integer value = valueByPriority.get(priority);
        if (value == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
        return value;
    }

    /**
     * Only 0, 1 and 2 are mapped; for example, 2 returns HIGHEST and 3 throws
     * IllegalArgumentException.
     */
    public static Priority fromValue(final int priorityValue) {
        final Priority priority = priorityByValue.get(priorityValue);
        if (priority == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + priorityValue);
        }
        return priority;
    }

}
