package com.ralvelor.nfclib.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

/**
 * Represents an immutable NDEF Message.
 * <p>
 * This is mapped to Android specific implementation of INdefmessage 
 * which presents the immutable Ndef Message
  */
public class NdefMessageWrapper implements INdefMessage {
    private NdefMessage message = null;

    /**
     * Wrapper class constructor which holds the API to the real (android.nfc) NDEF message.
     * @param message 
     * android.nfc representation of Ndef Message
     */
    public NdefMessageWrapper(NdefMessage message)
	{
    	this.message = message;
    }

    /**
     * Ndef Message immutable constructor.
     * @param record 
     * The first record in the NDEF message.
     * @param records 
     * List of subsequent Ndef records.
     */
    public NdefMessageWrapper(NdefRecordWrapper record, NdefRecordWrapper... records) {
    	// Copies only the trailing records. The first record is passed separately to NdefMessage.
    	NdefRecord[] rec = new NdefRecord[records.length];
    	for(int i=0;i<records.length;i++)
    		rec[i] = records[i].getNdefRecord();
      
    	// NdefMessage needs at least one record, and the separate first argument guarantees that.
    	message = new NdefMessage(record.getNdefRecord(), rec);
    }

    /**
     * Ndef Message immutable constructor
     * @param data
     * Byte array representation of Ndef Message to construct the Ndef records. 
     * @throws FormatException when Data array is not a valid Ndef Message.
     */
    public NdefMessageWrapper(byte[] data) throws FormatException {
    	try {
			// Android's FormatException is rethrown as this package's FormatException, keeping
			// only its message.
			message = new NdefMessage(data);
		} catch (android.nfc.FormatException e) {
			throw new FormatException(e.getMessage());
		}
    }
    /**
     * Ndef Message immutable constructor
     * @param records 
     * List of valid Ndef records to construct a Ndef Message.
     */
    public NdefMessageWrapper(NdefRecordWrapper[] records)
    {
    	NdefRecord[] rec = new NdefRecord[records.length];
    	for(int i=0;i<records.length;i++)
    		rec[i] = records[i].getNdefRecord();
    	
    	// An empty array here is handed straight to NdefMessage and is not checked in this class.
    	message = new NdefMessage(rec);
    }


    /**
     *This API is used to get all the Ndef records from the Ndef Message.
     * @return
     * List of NdefRecordWrapper from the created Ndef Message.
     */
    public NdefRecordWrapper[] getRecords() {
    	// Each call builds new wrapper objects, so the wrappers can be compared with equals() but
    	// not by identity.
    	NdefRecord[] rec = message.getRecords();
    	NdefRecordWrapper[] wrapper = new NdefRecordWrapper[rec.length];
    	for(int i=0;i<rec.length;i++)
    		wrapper[i] = new NdefRecordWrapper(rec[i]);
    	return wrapper;
    }

    
   /**
    * This API is used to get the Length of the Ndef Message.
    * @return
    * Length of the Ndef Message created.
    */
   public int getByteArrayLength() {
        return message.getByteArrayLength();
    }

   /**
    * This API is used to get the Ndef Message created as a Byte array.
    * @return
    * Created Ndef Message as a Byte Array.
    */
    @Override
    public byte[] toByteArray() {
        return message.toByteArray();
    }

    /**
     * Returns the hash code.
     * 
     * @return the hash code 
     */
    @Override
    public int hashCode() {
        return message.hashCode();
    }

    /**
     * Compares this object to another object for equality.
     * 
     * @param object the object to compare with
     * @return true if the objects are equal, false otherwise
     */
    @Override
    public boolean equals(Object object) {
        // Wrappers are compared by their inner messages. Any other object is compared to the
        // wrapped message directly, so a wrapper can equal a raw NdefMessage, but the raw message
        // will not report equality back.
        if (object instanceof NdefMessageWrapper)
            return message.equals(((NdefMessageWrapper) object).message);
        return message.equals(object);
    }

    /**
     * Returns the human-readable value representation.
     * 
     * @return the human-readable value representation
     */
    @Override
    public String toString() {
        return message.toString();
    }
}
