import java.util.Vector;

/**
 * A growable list. Reads out of range give null (get, elementAt) or the "empty" value of the typed
 * getters: 0, the literal "" (callers test with != "") and false. Values are stored as given;
 * script tokens are Strings, queued states are Integers.
 */
final class ObjectList {
    private Vector items;

    ObjectList() {
        items = new Vector();
    }

    ObjectList(int capacity) {
        // A negative capacity would make Vector throw, so 0 or less becomes 1.
        items = new Vector(capacity > 0 ? capacity : 1);
    }

    void add(Object item) {
        items.addElement(item);
    }

    Object get(int index) {
        // The size check and the read share one lock, so another thread's removal cannot slip in
        // between.
        synchronized (items) {
            if (index < 0 || index >= items.size()) {
                return null;
            }
            return items.elementAt(index);
        }
    }

    Object elementAt(int index) {
        return get(index);
    }

    int getInt(int index) {
        Object item = get(index);
        if (item instanceof Integer) {
            return ((Integer) item).intValue();
        }
        if (item == null) {
            return 0;
        }
        try {
            // Other values are parsed from their text: "12 " gives 12, "x" gives 0.
            return Integer.parseInt(item.toString().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    String getString(int index) {
        Object item = get(index);
        if (item == null) {
            return "";
        }
        String text = item.toString();
        // an empty value is returned as the "" constant so that != "" tests hold
        return text.length() == 0 ? "" : text;
    }

    boolean getBoolean(int index) {
        Object item = get(index);
        if (item instanceof Boolean) {
            return ((Boolean) item).booleanValue();
        }
        if (item == null) {
            return false;
        }
        // Case is ignored: "TRUE" and "1" give true, anything else false.
        String text = item.toString().trim().toLowerCase();
        return text.equals("true") || text.equals("1");
    }

    void insertAt(Object item, int index) {
        synchronized (items) {
            // Out-of-range indexes are clamped: -3 inserts at the front, and past the end appends.
            if (index < 0) {
                index = 0;
            }
            if (index > items.size()) {
                index = items.size();
            }
            items.insertElementAt(item, index);
        }
    }

    void removeAt(int index) {
        synchronized (items) {
            // An index out of range is ignored without an error.
            if (index >= 0 && index < items.size()) {
                items.removeElementAt(index);
            }
        }
    }

    void remove(int index) {
        removeAt(index);
    }

    void clear() {
        items.removeAllElements();
    }

    int size() {
        return items.size();
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    // shallow copy
    ObjectList copy() {
        synchronized (items) {
            // The new list holds the same element objects.
            ObjectList list = new ObjectList(items.size());
            for (int i = 0; i < items.size(); i++) {
                list.items.addElement(items.elementAt(i));
            }
            return list;
        }
    }

    // copies the first array.length items (or all, if fewer) into array
    void fillArray(Object[] array) {
        synchronized (items) {
            // Array slots past the list size are left unchanged.
            int count = Math.min(array.length, items.size());
            for (int i = 0; i < count; i++) {
                array[i] = items.elementAt(i);
            }
        }
    }

    void copyInto(Object[] array) {
        fillArray(array);
    }
}
