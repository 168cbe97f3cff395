// The game's record store: record 1 holds progress, record 2 the time tables.
import javax.microedition.rms.RecordStore;

/**
 * Each method works on the single static store, so open must run before readRecord, writeRecord or
 * close. The record store API numbers records from 1, in the order they are added.
 */
public final class SaveStorage {
    private static RecordStore store;

    /**
     * Creates the record store if it does not exist yet.
     */
    static void open() throws Exception {
        store = RecordStore.openRecordStore("wwwfools", true);
    }

    static byte[] readRecord(int id) {
        try {
            // An id that has not been allocated yet reads as null instead of throwing. Any
            // failure, including a call before open, is caught below and also gives null.
            if (id >= store.getNextRecordID()) {
                return null;
            }
            byte[] data = store.getRecord(id);
            // The empty padding records added by writeRecord read back as null, the same as absent
            // ones.
            return data == null || data.length == 0 ? null : data;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(int id, byte[] data) throws Exception {
        // Adds empty records until the id exists. On a fresh store, getNextRecordID is 1, so
        // writing record 2 first adds records 1 and 2, then overwrites record 2. Null data stores
        // an empty record.
        while (store.getNextRecordID() <= id) {
            store.addRecord(null, 0, 0);
        }
        store.setRecord(id, data, 0, data == null ? 0 : data.length);
    }

    static void close() {
        try {
            // Close errors are ignored. Nulling the field afterwards makes later reads return null
            // and later writes throw.
            store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
    }
}
