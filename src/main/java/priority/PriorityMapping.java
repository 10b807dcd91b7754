package priority;

import android.util.SparseArray;

import java.util.HashMap;

import transport.PriorityLevel;

public final class PriorityMapping {

    public static HashMap<PriorityLevel, Integer> valueByPriority = new HashMap<>();
    public static SparseArray<PriorityLevel> priorityByValue = new SparseArray<>();

    static {
        valueByPriority.put(PriorityLevel.DEFAULT, 0);
        valueByPriority.put(PriorityLevel.VERY_LOW, 1);
        valueByPriority.put(PriorityLevel.HIGHEST, 2);

        for (final PriorityLevel priority : valueByPriority.keySet()) {
            priorityByValue.append(valueByPriority.get(priority), priority);
        }
    }

    public static int getValue(final PriorityLevel priority) {
        final Integer value = valueByPriority.get(priority);
        if (value == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
        return value;
    }

    public static PriorityLevel fromValue(final int priorityValue) {
        final PriorityLevel priority = priorityByValue.get(priorityValue);
        if (priority == null) {
            throw new IllegalArgumentException("Unknown Priority for value " + priorityValue);
        }
        return priority;
    }

}
