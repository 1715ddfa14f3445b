/*
 * Wraps one RecordStore of UTF-8 string records: open must come first and creates the store if it
 * is missing, reads and adds go through it, and close releases it. Failures are swallowed: the
 * count reads as 0, an absent record as null, and a failed open or add only prints a trace.
 */
package mmae.util;

import javax.microedition.rms.RecordStore;

/**
 * String records in a record store. Record ids start at 1.
 */
public final class RecordSettings
{

    private RecordStore store;

    public final void open(String name)
    {
        try
        {
            store = RecordStore.openRecordStore(name, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final int getRecordCount()
    {
        try
        {
            return store.getNumRecords();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public final String getRecord(int id)
    {
        try
        {
            return new String(store.getRecord(id), "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final void addRecord(String text)
    {
        try
        {
            byte[] bytes = text.getBytes("UTF-8");
            store.addRecord(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void close()
    {
        try
        {
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        // Cleared even when closing fails, so later calls land in their catch branches.
        store = null;
    }

    public static final void deleteStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e)
        {
        }
    }
}
