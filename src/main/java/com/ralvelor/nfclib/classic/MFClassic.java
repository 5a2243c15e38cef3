/*
 * Wraps an Android MifareClassic tag for the library's IMFClassic interface, mostly by logging and
 * delegating each call to the platform object. get() checks the tag and registration, records the
 * NfcA technology and UID in static fields, builds the wrapper and closes the platform connection
 * before returning it. Because the MifareClassic, NfcA and UID fields are static, every instance
 * shares the tag most recently passed to get(), isClassic() or the constructor. Tag I/O failures
 * surface as unchecked RuntimeException, and failed authentication surfaces as the library's
 * SecurityException. Card naming and sizing come from the SAK byte and the reported memory size.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;

public class MFClassic implements IMFClassic {

	/** {@link MifareClassic} object */
	protected static MifareClassic mfClassic = null;
	private byte sectorCount;
	private int keyType = 3;
	private boolean authenticated = false;
	private byte[] cachedData = null;
	private byte lastSector = 0x00;
	private byte[] defaultKey = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	protected static byte[] id = null;
	protected static NfcA nfcaTech = null;
	int tagType;
	int memorySize;
	private MifareClassicReader reader = null;

	public MFClassic(MifareClassic mfClassic) {
		MFClassic.mfClassic = mfClassic;
		// Cast to byte holds every Classic layout; a 4K card has 40 sectors.
		sectorCount = (byte) MFClassic.mfClassic.getSectorCount();
		reader = new MifareClassicReader(mfClassic);
	}

	/**
	 * Check if the {@code tag} type is {@link MifareClassic}
	 *
	 * @param tag
	 * @return {@code true} if the tag is Classic {@code false} otherwise
	 */
	public static boolean isClassic(Tag tag) {
		// Side effect: stores the tag's NfcA object in the shared static field even when the tag
		// is then rejected as non-Classic.
		if ((tag == null) || ((nfcaTech = NfcA.get(tag)) == null)
				|| MifareClassic.get(tag) == null)
			return false;
		return true;
	}

	/**
	 * Gets the {@code instance} of {@link IMFClassic} if the supplied tag is Classic, {@code null} otherwise
	 *
	 * @param {@link Tag} to be read
	 * @return {@code instance} of {@link IMFClassic} if the supplied tag is Classic, {@code null} otherwise
	 * @throws NullPointerException for null Tag
	 */
	public static IMFClassic get(Tag tag) {
		if (tag == null) {
			throw new NullPointerException();
		}
		// Without a registered activity, no wrapper is created and callers get null instead of an
		// exception.
		if (!NxpNfcLib.getInstance().isActivityRegistered()) {
			return null;
		}
		if ((nfcaTech = NfcA.get(tag)) != null) {
			// The UID is captured here once and returned later by getUID().
			id = nfcaTech.getTag().getId();
			if ((mfClassic = MifareClassic.get(tag)) != null) {

				MFClassic mfc = new MFClassic(mfClassic);
				try {
					// Closing leaves the returned wrapper with a disconnected tag, so I/O calls
					// need a connection made again first.
					mfClassic.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return mfc;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the {@link CardType} of the card
	 *
	 * @return {@link CardType#MIFAREClassic}
	 */
	@Override
	public CardType getType() {
        NxpLogUtils.d("MFClassic",
                "getType PARAMETERS: Type:" + mfClassic.getType());
		return CardType.MIFAREClassic;
	}

	/**
	 * Returns the total memory available in Classic card. Based on this value,
	 * it can be deduced if the card is 1K/4K or Classic Mini
	 *
	 * @return the total memory available
	 */
	@Override
	public final int getTotalMemory() {
        NxpLogUtils.d("MFClassic",
                "getSize PARAMETERS: Size:" + mfClassic.getSize());
		return mfClassic.getSize();
	}

	/**
	 * Returns the delivery type derived from the total memory of the card
	 *
	 * @return the delivery type name
	 */
	@Override
	public final String getDeliveryType() {
		String type = "";
		// Maps the reported size to a name: 1024 gives "MF1S50", 4096 "MF1S70", 320 "MF1S20", 2048
		// an empty string, and any other size "UNKNOWN".
		switch (getTotalMemory()) {
		case 1024:
			type = "MF1S50";
			break;
		case 4096:
			type = "MF1S70";
			break;
		case 320:
			type = "MF1S20";
			break;
		case 2048:
			type = "";
			break;
		default:
			type = "UNKNOWN";
			break;
		}
		return type;
	}
    
	/**
	 * Returns if the manufacturer of tag is NXP
	 *
	 */
	@Override
	public boolean isNXP() {
		byte[] uidInfo = getManufacturerUID();
        // Reads block 0 through getManufacturerUID(), so it needs a connected tag that allows
        // reading sector 0, and it throws if that read fails.
        return uidInfo != null && uidInfo.length > 0 && uidInfo[0] == 4;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSectorCount() {
        NxpLogUtils.d("MFClassic", "getSectorCount : " + mfClassic.getSectorCount());
		return mfClassic.getSectorCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getBlockCount() {
        NxpLogUtils.d("MFClassic", "getBlockCount : " + mfClassic.getBlockCount());
		return mfClassic.getBlockCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getBlockCountInSector(int index) {
        NxpLogUtils.d("MFClassic",
                "getBlockCountInSector PARAMETERS: sectorIndex :" + index );
		return mfClassic.getBlockCountInSector(index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int blockToSector(int index) {
        NxpLogUtils.d("MFClassic",
                "blockToSector PARAMETERS: blockIndex:" + index );
		return mfClassic.blockToSector(index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int sectorToBlock(int index) {
        NxpLogUtils.d("MFClassic",
                " sectorToBlock  PARAMETERS: sectorIndex:" + index );
		return mfClassic.sectorToBlock(index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void authenticateSectorWithKeyA(int sectorIndex, byte[] key) {
        NxpLogUtils.d("MFClassic",
                "authenticateSectorWithKeyA  PARAMETERS: sectorIndex:" + sectorIndex);
		boolean verification = false;
        try {
            // Any exception from the platform call is turned into SecurityException; returning
            // normally means the sector is authenticated.
            verification = mfClassic.authenticateSectorWithKeyA(sectorIndex, key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SecurityException("Authentication Failed");
        }
        if (!verification)
            throw new SecurityException("Authentication Failed");

        NxpLogUtils.d("MFClassic", "VERIFICATION: " + verification);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void authenticateSectorWithKeyB(int sectorIndex, byte[] key) {
        NxpLogUtils.d("MFClassic",
                " authenticateSectorWithKeyB  PARAMETERS: sectorIndex:" + sectorIndex);
		boolean verification = false;
        try {
            // Unlike key A, only IOException is converted here; other runtime exceptions from the
            // platform call propagate unchanged.
            verification = mfClassic.authenticateSectorWithKeyB(sectorIndex, key);
        } catch (IOException e) {
            throw new SecurityException("Authentication Failed");
        }

        if (!verification)
            throw new SecurityException("Authentication Failed");
        NxpLogUtils.d("MFClassic", "VERIFICATION: " + verification);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] readBlock(int index) {
        NxpLogUtils.d("MFClassic",
                "readBlock  PARAMETERS: blockIndex:" + index );
		// The analytics label follows getType(), which returns MIFAREClassic in this class, and
		// the event is sent before the read, even if the read then fails.
		if (getType() == CardType.MIFAREClassic)
			AnalyticsTracker.getInstance().sendEvent(
					"Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*Classic");
		else if (getType() == CardType.MIFAREClassicEV1)
			AnalyticsTracker.getInstance().sendEvent(
					"Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*Classic EV1");
		else if (getType() == CardType.PlusSL1)
			AnalyticsTracker.getInstance().sendEvent(
					"Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*Plus SL1");
		try {
			// IOException is wrapped in an unchecked RuntimeException, so callers see no checked
			// exception for tag loss.
			return mfClassic.readBlock(index);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void writeBlock(int index, byte[] data) {
        NxpLogUtils.d("MFClassic",
                "writeBlock PARAMETERS: blockIndex:" + index + "  data:"
                        + Utilities.dumpBytes(data));
		if (getType() == CardType.MIFAREClassic)
			AnalyticsTracker.getInstance().sendEvent(
					"Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*Classic");
		else if (getType() == CardType.MIFAREClassicEV1)
			AnalyticsTracker.getInstance().sendEvent(
					"Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*Classic EV1");
		else if (getType() == CardType.PlusSL1)
			AnalyticsTracker.getInstance().sendEvent(
					"Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*Plus SL1");
		try {
			// The platform writeBlock expects exactly 16 bytes and a sector already authenticated
			// with a key that permits writing.
			mfClassic.writeBlock(index, data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public void increment(int index, int value) {
        NxpLogUtils.d("MFClassic",
                "increment PARAMETERS: blockIndex:" + index + "  value:" + value);

		try {
			// Increment and decrement leave their result in the tag's temporary block; transfer()
			// must follow to store it in a block.
			mfClassic.increment(index, value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void decrement(int index, int value) {
        NxpLogUtils.d("MFClassic",
                "decrement PARAMETERS: blockIndex:" + index + "  value:" + value);

		try {
			mfClassic.decrement(index, value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public void transfer(int index) {
        NxpLogUtils.i("MFClassic",
                "transfer PARAMETERS: blockIndex:" + index );

		try {
			// Writes the tag's temporary block, filled by increment, decrement or restore, into
			// the given block.
			mfClassic.transfer(index);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public void restore(int index) {
        NxpLogUtils.d("MFClassic",
                "restore PARAMETERS: blockIndex:" + index );

		try {
			mfClassic.restore(index);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public byte[] transceive(byte[] data) {
        NxpLogUtils.d("MFClassic",
                "transceive PARAMETERS: transceive:" + Utilities.dumpBytes(data));

		try {
			return mfClassic.transceive(data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMaxTransceiveLength() {

        NxpLogUtils.d("MFClassic",
                "getMaxTransceiveLength PARAMETERS: transceiveLength:"
                        + mfClassic.getMaxTransceiveLength());
		return mfClassic.getMaxTransceiveLength();
	}
	
	
	@Override
	public void setAuthConfig(int secNumber, byte[] newKeyA, byte[] secTrayerBlockAccessConditions, byte[] newKeyB) {
		if(newKeyA == null || secTrayerBlockAccessConditions == null  || newKeyB == null)
			throw new IllegalArgumentException(); 
		NxpLogUtils.d("MFClassic",
                "setAuthKeyConfig PARAMETERS: sectorIndex :" + secNumber
                + "accessByte :" + Utilities.dumpBytes(secTrayerBlockAccessConditions));
		// The sector trailer is the last block of the sector. Example: sector 2 starts at block
		// 8, so the trailer is block 11; the 16-block sectors of 4K cards keep it at offset 15.
		int secTrayerIndex = sectorToBlock(secNumber) + getBlockCountInSector(secNumber) - 1;
		/** Append the above fields to form data block 
		 * data block- key A, access conditions, GPB byte (0x69) and key B.*/
		byte[] dataBlock = Utilities.append((new byte[][]{newKeyA, secTrayerBlockAccessConditions, {(byte)0x69}, newKeyB}));
		// The parts must total 16 bytes for the write to succeed, for example 6-byte keys with 3
		// access bytes plus the fixed byte.
		writeBlock(secTrayerIndex, dataBlock);
		

	}

	public String getTagName() {
		// Uses the shared NfcA object from the last get() or isClassic() call. Each recognised SAK
		// sets a name, tagType (0, 1 or 2) and memorySize; any other SAK throws.
		int SAK = nfcaTech.getSak();
		String cardtype;
		switch (SAK) {
		case 0x18:
			cardtype = "MIFARE Classic 4K";
			tagType = 0;
			memorySize = 4096;
			break;
		case 0x38:
			cardtype = "MIFARE Classic 4K";
			tagType = 0;
			memorySize = 4096;
			break;
		case 0x09:
			cardtype = "MIFARE Classic Mini";
			tagType = 0;
			memorySize = 320;
			break;
		case 0x01:
		case 0x08:
			cardtype = "MIFARE Classic 1K";
			tagType = 0;
			memorySize = 1024;
			break;
		case 0x28:
			cardtype = "MIFARE Classic 1K";
			tagType = 0;
			memorySize = 1024;
			break;
		case 0x10:
			cardtype = "MIFARE Plus 2K";
			tagType = 1;
			memorySize = 2048;
			break;
		case 0x11:
			cardtype = "MIFARE Plus 4K";
			tagType = 1;
			memorySize = 4096;
			break;
		case 0x88:
			cardtype = "MIFARE Classic 1K";
			tagType = 0;
			memorySize = 1024;
			break;
		case 0x98:
		case 0xb8:
			cardtype = "MIFARE PRO 4K";
			tagType = 2;
			memorySize = 4096;
			break;
		default:
			throw new RuntimeException(
					"Tag incorrectly enumerated as MIFARE Classic, SAK = "
							+ nfcaTech.getSak());

		}
        NxpLogUtils.d("MFClassic", "Type : " + tagType);
        NxpLogUtils.d("MFClassic", "Size : " + memorySize);
		return cardtype;
	}

    @Override
    public void personalizedUid(byte getLength) {

		try {
            byte UID[] = {0x40, getLength};
            NxpLogUtils.d("MFClassic", "UID (Send to card) : " + Utilities.dumpBytes(UID));

			// Android allows one tag technology connection at a time, so MifareClassic is closed
			// before NfcA connects and reconnected afterwards.
			mfClassic.close();
			nfcaTech.connect();
            if (nfcaTech.isConnected()) {
				// Sends the two-byte command built above; the response is only logged. If NfcA
				// failed to connect, the error is logged and the method still reconnects
				// MifareClassic.
				byte recv[] = nfcaTech.transceive(UID);
                NxpLogUtils.d("MFClassic", "Recv from card : " + Utilities.dumpBytes(recv));
            } else {
                NxpLogUtils.d("MFClassic", "transcieve error!!!");
            }

            nfcaTech.close();
            mfClassic.connect();

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] getUID() {
		NxpLogUtils.d("MFClassic", "Uid : " + Utilities.dumpBytes(id));
        return id;
	}

	@Override
	public byte[] getATQA() {
		return nfcaTech.getAtqa();
	}

	@Override
	public short getSAK() {
		return nfcaTech.getSak();
	}

	@Override
	public byte[] getManufacturerData() {

		return this.readBlock(0);
	}

	@Override
	public CardDetails getCardDetails() {
		CardDetails cardDetails = new CardDetails();
		// Any RuntimeException, such as an unknown SAK in getTagName(), stops filling here and is
		// only logged, so callers can receive partially empty details.
		try {
			cardDetails.cardName = getTagName();
            cardDetails.deliveryType = getDeliveryType();
			ProtocolDetails protocolDetails = getReader().getProtocolDetails();
			if(protocolDetails != null) {
			    cardDetails.uid = protocolDetails.uid;
			    cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
				
			}
			// Sizes other than the four listed leave totalMemory at its default.
			switch (getTotalMemory()) {
			case 4096:
				cardDetails.totalMemory = 4096;
				break;
			case 1024:
				cardDetails.totalMemory = 1024;
				break;
			case 320:
				cardDetails.totalMemory = 320;
				break;
			case 2048:
				cardDetails.totalMemory = 2048;
				break;
			default:
				break;
			}
			cardDetails.vendorID = 4;
		}catch (RuntimeException e) {
			NxpLogUtils.e("MFClassic", e.getMessage(),e);
		}
		
		
		return cardDetails;
	}
	

	@Override
	public IReader getReader() {
		return reader;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFNUID(byte[] uid) {
		// True when the low nibble of the first byte is 0xF: 0x1F gives true, 0x0E false. An empty
		// or null array throws.
		int temp = uid[0] & 0x0F;
		if (0x0F == temp) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRandomUID(byte[] uid) {
		// True only when the first UID byte equals 8.
		if (8 == uid[0])
			return true;
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getManufacturerUID() {
		byte[] uid = new byte[7];
		
		// The first 7 bytes of block 0 form the UID; a block shorter than 7 bytes makes arraycopy
		// throw.
		System.arraycopy(getManufacturerData(), 0, uid, 0, 7 );
		return uid;
	}

}
