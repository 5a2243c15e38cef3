/*
 * Wraps an Android MifareClassic handle as an EV1 card. getClassicEV1 builds the object from a
 * Tag, and getTagName classifies the card by its SAK and sets the shared memorySize.
 * doOriginalityCheck reads that size to decide whether to run. The check authenticates sector 0x11
 * with key B, reads a 32-byte signature from blocks 0x45 and 0x46, and verifies it over the
 * manufacturer UID with ECDSA, using a public key decoded from the static table.
 * setLoadModulationStrength sends one command after key-A authentication of sector 0, then closes
 * the connection if it is open.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * Class to represent MIFARE Classic EV 1 1K and 4K
 */
public class MFClassicEV1 extends MFClassic implements IMFClassicEV1{

    /**
     * Source data for buildLookupString: its entries supply both the call arguments (read at fixed
     * indices 14 and 39) and the successive differences subtracted while a string is built.
     */
    private static final byte[] encodedTable = new byte[] {0x1b, 0x51, 0x20, 0x47, -14, 11, -2, 8, -17, -3, 4, 10, -11,
        -1, 0, -4, 0, -18, 16, -14, 17, -19, 20, -7, 5, -16, -1, 4, 12, -2, 4, -4, -15, 22, -22, 18, -2, -16, 0, 1, 0,
        13, 0, -9, 14, -2, -1, -15, 0, 1, 11, 4, -1, -3, 4, -15, 0, 13, -14, 21, -19, 17, -5, -10, 12, -4, 8, -20, 15,
        -16, 16, -16, 16, 1, -4, 3, 4, -16, 1, -5};
    private static int parityFlag = 0x01;
    /**
     * Hex key string that readSignature converts to bytes for key-B authentication; it is built
     * once when the class loads.
     */
    private static String sectorKeyHex;

    static {
        // Java runs static initializers in textual order, so this block must stay below
        // encodedTable's initializer, or the table would still be null here.
        sectorKeyHex = buildLookupString(encodedTable[39], encodedTable[39], encodedTable[39]).intern();
    }

    /**
     * Constructor
     *
     * @param mfClassic
     *            MifareClassic Instance
     */
    public MFClassicEV1(MifareClassic mfClassic) {
        super(mfClassic);
    }

    /**
     * Returns true only when the 32-byte raw r||s signature verifies over data under the given
     * key. Signature, key-spec and key errors are logged and give false. A
     * NoSuchAlgorithmException from the "ECDSA" fallback or from Signature.getInstance propagates
     * to the caller.
     */
    private static boolean verifySignature(ECPublicKeySpec ecPublicKeySpec, byte[] signature, byte[] data) throws NoSuchAlgorithmException {
        boolean found = false;
        PublicKey publicKey;
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("EC");
        } catch (NoSuchAlgorithmException e) {
            keyFactory = KeyFactory.getInstance("ECDSA");
        }
        if (keyFactory != null) {
            try {
                publicKey = keyFactory.generatePublic(ecPublicKeySpec);
                // NONEwithECDSA treats the input as the already-hashed message, so the UID bytes
                // are signed directly without a digest step.
                Signature instance = Signature.getInstance("NONEwithECDSA");
                instance.initVerify(publicKey);
                instance.update(data);
                // The first 16 bytes of the 32-byte signature are r and the last 16 are s, each
                // taken in its fewest bytes, as DER requires (no leading zero bytes).
                byte[] rPart = new BigInteger(1, Arrays.copyOfRange(signature, 0, 16)).toByteArray();
                byte[] sPart = new BigInteger(1, Arrays.copyOfRange(signature, 16, 32)).toByteArray();
                int length = rPart.length;
                int length2 = sPart.length;
                if ((rPart[0] & 128) != 0) {
                    length++;
                }
                if ((sPart[0] & 128) != 0) {
                    length2++;
                }
                // DER-encode the raw r || s values as SEQUENCE { INTEGER r, INTEGER s }
                byte[] derSignature = new byte[(length + length2 + 6)];
                derSignature[0] = (byte) 48;
                // The sequence length counts both INTEGER headers and values: for a 16-byte r and
                // a 17-byte s it is 16+4+17 = 37, giving a 39-byte array.
                derSignature[1] = (byte) ((length + 4) + length2);
                derSignature[2] = (byte) 2;
                derSignature[3] = (byte) length;
                // The s INTEGER header starts right after r's value, which occupies offsets 4 to
                // length+3.
                derSignature[(length + 4)] = (byte) 2;
                derSignature[(length + 4) + 1] = (byte) length2;
                derSignature[4] = (byte) 0;
                derSignature[(length + 4) + 2] = (byte) 0;
                // Values are copied right-aligned into their slots, so any extra counted byte
                // stays as the leading zero written just above.
                System.arraycopy(rPart, 0, derSignature, ((length + 4) - rPart.length), rPart.length);
                System.arraycopy(sPart, 0, derSignature, (((length + 4) + 2) + length2) - sPart.length, sPart.length);
                found = instance.verify(derSignature);
            } catch (SignatureException e2) {
                NxpLogUtils.e("MFClassicEV1", e2.getMessage(), e2);
            } catch (InvalidKeySpecException e3) {
                NxpLogUtils.e("MFClassicEV1", e3.getMessage(), e3);
            } catch (InvalidKeyException e4) {
                NxpLogUtils.e("MFClassicEV1", e4.getMessage(), e4);
            }
        }
        return found;
    }

    /*
     * (non-Javadoc)
     * @see com.ralvelor.nfclib.classic.IMFClassicEV1#getType()
     */
    @Override
    public CardType getType() {
        NxpLogUtils.d("MFClassicEV1","getType PARAMETERS: "+"Type"+":"+mfClassic.getType());
        return CardType.MIFAREClassicEV1;
    }

	/*
     * (non-Javadoc)
     * @see com.ralvelor.nfclib.classic.IMFClassicEV1#doOriginalityCheck()
     */
    @Override
    public boolean doOriginalityCheck() {
        boolean verified = false;
        NxpLogUtils.d("MFClassicEV1", "doOriginalityCheck");
        // A memorySize of 4096 selects the throwing branch; every other value runs the check.
        switch(memorySize != 4096 ? 0 : 1)
        {
	        case 0:
	        {
	        	String checkSign = "";
	            try{
                    byte[] manufacturerUid = null;
	                try{
	                    manufacturerUid = getManufacturerUID();
	                } catch (Exception e) {
	                    // If getManufacturerUID fails, the tag's UID is used instead unless it is
	                    // an FNUID. The UsageException thrown then is caught by the outer handler,
	                    // so the method returns false instead of propagating.
	                    manufacturerUid = getUID();
	                    if (isFNUID(manufacturerUid)) {
	                        throw new UsageException("UID found is FNUID: Authentication of sector0 is required");
	                    }
	                }
	                byte[] uid = manufacturerUid;
	                byte[] checkSignature = new byte[0];
	                try{
		                // On failure readSignature returns null. Arrays.copyOfRange then throws
		                // inside verifySignature, which is not caught there, so control lands in
		                // the catch below with the "does not support" message.
		                checkSignature = readSignature();
		                boolean verify = false;
		                try {
		                    // The key is accepted only as 66 hex characters starting with "04": an
		                    // uncompressed point with 32 hex digits for x and 32 for y. Otherwise
		                    // the spec stays null.
		                    String key = buildLookupString(encodedTable[14], encodedTable[14], encodedTable[14]).intern();
		                    ECPublicKeySpec ecPublicKeySpec = null;
		                    // Prime-field curve definition: the field prime, coefficients a and b,
		                    // the generator point, the order, and cofactor 1.
		                    ECFieldFp ecff = new ECFieldFp(new BigInteger("fffffffdffffffffffffffffffffffff", 16));
		                    ECParameterSpec p = new ECParameterSpec(new EllipticCurve(ecff, new BigInteger("fffffffdfffffffffffffffffffffffc", 16), new BigInteger("e87579c11079f43dd824993c2cee5ed3", 16)), new ECPoint(new BigInteger("161ff7528b899b2d0c28607ca52c5b86", 16), new BigInteger("cf5ac8395bafeb13c02da292dded7a83", 16)), new BigInteger("fffffffe0000000075a30d1b9038a115", 16), 1);
		                    if (!(key == null || key.length() != 66 || "04".compareTo(key.substring(0, 2)) != 0)) {
		                        ecPublicKeySpec = new ECPublicKeySpec(new ECPoint(new BigInteger(key.substring(2, 34), 16), new BigInteger(key.substring(34, 66), 16)), p);
		                    }
		                    verify = verifySignature(ecPublicKeySpec, checkSignature, uid);
		                } catch (NoSuchAlgorithmException e2) {
		                    verify = false;
		                    e2.printStackTrace();
		                }
		                if (!verify) {
		                    // checkSign only feeds the debug log; callers see just the boolean.
		                    checkSign = "Signature can't be verified";
		                } else {
		                    verified = true;
		                    checkSign = "Signature verified with NXP Public key";
		                }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                    NxpLogUtils.e("MFClassicEV1", e.getMessage(), e);
	                    checkSign = "Tag does not support Read Signature command";
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	                NxpLogUtils.e("MFClassicEV1", e.getMessage(), e);
	                checkSign = "Tag does not support Read Signature command";
	            }
	            NxpLogUtils.d("MFClassicEV1", "doOriginalityCheck RESULT: "+"verified"+checkSign);
	            return verified;
	        }
	        default:
	            throw new UnsupportedOperationException("do originality check is not supported in MIFARE EV1 Classic 4K cards");
        }
    }

    /**
     * Authenticates with 0x11 (17) as the sector, whose four blocks are 0x44 to 0x47, then joins
     * the first 16 bytes of blocks 0x45 and 0x46 into a 32-byte signature. Any exception,
     * including a block shorter than 16 bytes, is logged and yields null.
     */
    private byte[] readSignature() {
        byte[] result = null;
        try {
            authenticateSectorWithKeyB(0x11, Utilities.stringToBytes(sectorKeyHex));
            byte[] firstBlock = readBlock(0x45);
            byte[] secondBlock = readBlock(0x46);
            byte[] signature = new byte[32];
            System.arraycopy(firstBlock, 0, signature, 0, 16);
            System.arraycopy(secondBlock, 0, signature, 16, 16);
            result = signature;
            return result;
        } catch (Exception e) {
            NxpLogUtils.e("MFClassicEV1", e.getMessage(), e);
            return result;
        }
    }
    /**
     * Makes a MFClassicEV1 object from android tag object received from intent
     *
     * @param tag
     * @return IMFClassicEV1 Object
     */
    public static IMFClassicEV1 getClassicEV1(Tag tag) {
        // A null tag throws. The method returns null when no activity is registered with the
        // library or when the tag has no NfcA technology.
        if (tag == null) {
            throw new NullPointerException();
        }
        if (!NxpNfcLib.getInstance().isActivityRegistered()) {
            return null;
        }
        // nfcaTech, id and mfClassic are assigned from a static method, so they are static. Every
        // instance therefore sees the most recently obtained tag, and getTagName reads nfcaTech
        // from here.
        nfcaTech = NfcA.get(tag);
        if (nfcaTech == null) {
            return null;
        }
        id = nfcaTech.getTag().getId();
        IMFClassicEV1 mifareClassic = null;
        mfClassic = MifareClassic.get(tag);

        // Can be null only if enabled technologies on the device does not
        // support Mifare classic.
        if (mfClassic != null) {

            mifareClassic = new MFClassicEV1(mfClassic);

            try {
                // The handle is closed after construction; methods such as
                // setLoadModulationStrength connect again themselves.
                mfClassic.close();
            } catch (IOException e) {
                NxpLogUtils.e("MFClassicEV1", e.getMessage(), e);
            }

        }
        return mifareClassic;
    }

    /*
     * (non-Javadoc)
     * @see com.ralvelor.nfclib.classic.MFClassic#getTagName()
     */
    @Override
    public String getTagName() {
        String tagName = null;

        // SAK 0x01, 0x08, 0x28 or 0x88 means 1K (1024 bytes); 0x18 or 0x38 means 4K (4096). Any
        // other value throws. This must run before doOriginalityCheck for its 4K branch to see
        // 4096.
        switch (nfcaTech.getSak()) {
            case 0x01:
            case 0x08:
            case 0x28:
            case 0x88:
                tagName = "MIFARE Classic EV1 1K";
                tagType = 0;
                memorySize = 1024;
                break;

            case 0x18:
            case 0x38:
                tagName = "MIFARE Classic EV1 4K";
                tagType = 0;
                memorySize = 4096;
                break;

            default:
                throw new RuntimeException("Tag incorrectly enumerated as MIFARE Classic, SAK = " + nfcaTech.getSak());
        }



        NxpLogUtils.d("MFClassicEV1", "Type : " + tagType);
        NxpLogUtils.d("MFClassicEV1", "Size : " + memorySize);

        return tagName;
    }
    /*
    	 * (non-Javadoc)
    	 * @see com.ralvelor.nfclib.classic.IMFClassicEV1#setLoadModulationStrength(byte[], com.ralvelor.nfclib.classic.IMFClassicEV1.EnumLoadModulation)
    	 */
    	@Override
    	public boolean setLoadModulationStrength(byte[] key, EnumLoadModulation enumLoadModulation) {
            boolean bool = true;
            boolean result = false;
    		try {
    			NxpLogUtils.d("MFClassicEV1",  "setLoadModulationStrength API called");
    			mfClassic.connect();
    			byte bVal = 0;
    			byte[] response;
    			byte command[] = new byte[2];
    			// Any value other than the low setting, including null, selects 0x20.
    			if (enumLoadModulation == IMFClassicEV1.EnumLoadModulation.EnumLoadModulationLow) {
    				bVal = 0x00;
    			} else {
    				bVal = 0x20;
    			}

    			// Sector 0 is authenticated with key A before command 0x43 is sent with the
    			// strength byte.
    			authenticateSectorWithKeyA(0, key);
    			command[0] = (byte) 0x43;
    			command[1] = bVal;
    			response = mfClassic.transceive(command);

                    // Success requires a first response byte of 10 (0x0A). A null or empty
                    // response gives false, and exceptions are logged and also give false.
                    if ( (response == null) || (response.length <= 0) || (response[0] != 10)) {
                        bool = false;
                    }

                    result = bool;

    		} catch (Exception e) {
    			NxpLogUtils.e("MFClassicEV1", e.getMessage(), e);
    		}

    		// Runs after both success and failure, so the connection opened above is closed
    		// whenever it is still open.
    		try {
    			if (mfClassic != null && mfClassic.isConnected()) {
    				mfClassic.close();
    			}

    		} catch (Exception e) {
    			NxpLogUtils.e("MFClassicEV1", e.getMessage(), e);
    		}
            return result;
    	}

    // Decodes a string from the encoded table
    private static String buildLookupString(int offset, short lengthSelector, int start) {
        byte[] table = encodedTable;
        byte[] chars = new byte[(66 - (lengthSelector * 54))];
        int last = chars.length - 1;
        int index = 15 - (offset * 11);
        int current = start * 4 + 48;
        int position = 0;
        while (true) {
            chars[position] = (byte) current;
            if (position == last) {
                return new String(chars, 0);
            }
            position++;
            current -= table[index];
            index++;
        }
    }
}
