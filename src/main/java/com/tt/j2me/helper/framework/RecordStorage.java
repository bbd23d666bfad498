/*
 * Wraps one MIDP RecordStore that holds string records. open must run first to create or open the
 * named store; records can then be added, overwritten or read back, and the store closed. Each
 * method catches its own exceptions, prints them and falls back to a default.
 */
package com.tt.j2me.helper.framework;

import javax.microedition.rms.RecordStore;

public final class RecordStorage
{
  private RecordStore store;

  public RecordStorage()
  {

  }

  public final boolean hasRecord()
  {
    // Stays false when the store is empty or counting fails, including before open has set the
    // store.
    boolean result = false;

    try
    {
      result = store.getNumRecords() > 0;
    }
    catch(Exception e)
    {
      System.out.println("Exception at adding data into RecordStore: " + e.toString());
    }

    return result;
  }

  public final void open(String name)
  {
    try
    {
      store = RecordStore.openRecordStore(name, true);
    }
    catch(Exception e)
    {
      System.out.println("Exception at opening RecordStore: " + e.toString());
    }
  }

  public final void close()
  {
    try
    {
      store.closeRecordStore();
    }
    catch(Exception e)
    {
      System.out.println("Exception at closing RecordStore: " + e.toString());
    }
  }

  public final void addRecord(String data)
  {
    // Strings are encoded with the platform default charset, and both read methods decode the same
    // way.
    byte[] bytes = data.getBytes();

    try
    {
      store.addRecord(bytes, 0, bytes.length);
    }
    catch(Exception e)
    {
      System.out.println("Exception at adding data into RecordStore: " + e.toString());
    }
  }

  /**
   * index is a RecordStore record ID, which starts at 1, not a zero-based position.
   */
  public final void setRecord(int index, String data)
  {
    byte[] bytes = data.getBytes();

    try
    {
      store.setRecord(index, bytes, 0, bytes.length);
    }
    catch(Exception e)
    {
      System.out.println("Exception at adding data into RecordStore: " + e.toString());
    }
  }

  public final String[] readAllRecords()
  {
    String[] data;

    try
    {
      // Starts with a 5-byte buffer and grows it only for a larger record, so one buffer is reused
      // across records.
      byte[] recData = new byte[5];
      int len;
      data = new String[store.getNumRecords()];

      // Record IDs 1 through the record count fill slots 0 to count-1. Any failure, such as a
      // missing ID, turns the whole result into an empty array.
      for(int i = 1; i <= data.length; i++)
      {
        if (store.getRecordSize(i) > recData.length)
          recData = new byte[store.getRecordSize(i)];

        len = store.getRecord(i, recData, 0);
        data[i - 1] = new String(recData, 0, len);
      }
    }
    catch(Exception e)
    {
      System.out.println("Exception at reading all the data from RecordStore = " + e.toString());
      data = new String[0];
    }

    return data;
  }

  public final String readRecord(int index)
  {
    String data = null;
    try
    {
      byte[] recData = new byte[5];
      if (store.getRecordSize(index) > recData.length)
        recData = new byte[store.getRecordSize(index)];

      int len = store.getRecord(index, recData, 0);
      data = new String(recData, 0, len);
    }
    catch(Exception e)
    {
      System.out.println("Exception at reading one row data from RecordStore = " + e.toString());
    }

    return data;
  }

}
