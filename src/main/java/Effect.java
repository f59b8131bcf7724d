import javax.microedition.rms.RecordStore;

/**
 * A purchase item (activation, revive, second figure, unlimited rage, attack x2, defence x2).
 * startIndex counts the SMS sent, endIndex the SMS needed; the item is owned once
 * startIndex >= endIndex. The count is kept in the RecordStore named after the item: record 1,
 * one byte = startIndex.
 */
final class Effect {
    private final String name;
    byte startIndex;
    final byte endIndex;
    final byte screenId;
    final String[] lines;

    Effect(String name, byte count, byte screenId, String[] lines) {
        this.name = name;
        this.endIndex = count;
        this.screenId = screenId;
        this.lines = lines;
    }

    // reads the stored count; a missing or unreadable store gives 0
    void prepare() {
        startIndex = 0;
        RecordStore store = null;
        try {
            // false: a store that was never saved is not created by reading; the open fails and
            // the count stays 0.
            store = RecordStore.openRecordStore(name, false);
            // Record 1 is the record created by the first save.
            byte[] data = store.getRecord(1);
            if (data != null && data.length > 0) {
                startIndex = data[0];
            }
        } catch (Exception e) {
            startIndex = 0;
        } finally {
            close(store);
        }
    }

    // one more SMS sent: stores the count, true once the item is owned
    boolean advance() {
        // The count is stored before the check, so an SMS already sent is kept over a restart.
        startIndex++;
        save();
        return isPurchased();
    }

    boolean isPurchased() {
        return startIndex >= endIndex;
    }

    boolean isActive() {
        return isPurchased();
    }

    // the revive was used
    void consume() {
        // The count goes back to 0, so the revive must be bought again.
        startIndex = 0;
        save();
    }

    // the unlimited rage ends with the level
    void stop() {
        startIndex = 0;
        save();
    }

    private void save() {
        RecordStore store = null;
        try {
            // true creates the store on the first save.
            store = RecordStore.openRecordStore(name, true);
            byte[] data = new byte[]{startIndex};
            // The first save adds the record (it gets id 1, which prepare reads). Later saves
            // overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
