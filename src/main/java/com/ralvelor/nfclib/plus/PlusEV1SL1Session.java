package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * This class represents an APDU session for Plus card in Security Level 1. Use
 * this class to establish a session to work with Plus in Security Level 1 mode
 */
final class PlusEV1SL1Session extends AbstractPlusSL1 implements IPlusEV1SL3 {

    private PlusIsoAuthenticator isoHelper = null;
    private boolean authenticated;

    PlusEV1SL1Session(CustomModules customModules) {
        super(customModules);
        this.isoHelper = new PlusIsoAuthenticator(customModules);
        this.isEv1 = true;
    }

    /**
     * Get card details from the card.
     * 
     * @return CardDetails object which has all the required details
     * @see IPlus
     */
    @Override
    public final IPlus.CardDetails getCardDetails() {
        IPlus.CardDetails carddetails = new IPlus.CardDetails();
        carddetails.vendorID = 4;
        carddetails.deliveryType = getDeliveryType();
        carddetails.cardName = getDescription();

        ProtocolDetails details = getReader().getProtocolDetails();
        if (null != details) {
            carddetails.uid = details.uid;
            carddetails.atqa = details.atqa;
            carddetails.sak = details.sak;
            carddetails.maxTranscieveLength = details.maxTransceiveLength;
            carddetails.historicalBytes = details.historicalBytes;
        }

        if (memorySize == TotalMemSize.FourK) {
            carddetails.totalMemory = 4 * 1024;
        } else if (memorySize == TotalMemSize.TwoK) {
            carddetails.totalMemory = 2 * 1024;
        }
        carddetails.securityLevel = "Security Level 1";
        return carddetails;
    }

    @Override
    public final void setCommandSet(IPlus.CommandSet comSet) {
        throw new NotSupportedException("wrapped mode of operation is not suppored in Plus SL1");
    }

    /**
     * Selects an ISO:7816 application identified by the DF name using SELECT by
     * name method specified in ISO:7816 specs.
     * 
     * @param appId application ID (DF Name) of the application to select
     */
    @Override
    public final void isoSelect(byte[] appId) {
        isoHelper.isoSelect(appId);
    }

    @Override
    public final void commitReaderID(int nUidType, byte[] sAIdOrAMK) {
        throw new NotSupportedException("CommitReaderID is not supported in SL1");
    }

    /**
     * Authenticates an ISO:7816 application identified by the card authentication key.
     * Uses EXTERNAL AUTHENTICATE method specified in ISO:7816 specs for
     * authentication.
     * 
     * @param authenticationKey - The authentication key to be used for authentication
     */
    @Override
    public final void isoExternalAuthenticate(IKeyData authenticationKey) {
        isoHelper.isoExternalAuthenticate(authenticationKey);
    }


    /**
     * Authenticate with the card using the AES key.
     * <p>
     * After a successful authentication, later commands of this session are
     * sent with a CMAC.
     * 
     * @param blockNo Block index from where authentication to be performed. It should be the first block 
     * of the sector from where subsequent block access is to be performed.
     * @param dKey Key to use for authentication.
     * @param workingAreaBuffer A working buffer to be used by the
     *            algorithm, param to provide it from outside
     * @see IPlus
     */
    @Override
    public final void authenticateFirst(int blockNo, IKeyData dKey, byte[] workingAreaBuffer) {
        super.authenticateFirst(blockNo, dKey, workingAreaBuffer);
        this.authenticated = true;
    }

    @Override   
    public final byte[] getVersion() {
        byte[] apdu = new byte[] {
                (byte) 0x60,
        };

        byte cardVersion[];

        if (authenticated) {
            byte[] mac = ecbCrypto.getCMAC(macKey, apdu);
            apdu = CustomModules.getUtility().append(new byte[][] {apdu, mac});
        }

        byte[] tempCardVersionBytes = transceive(apdu);

        byte[] cardVersionBytes1 = extractPayload(tempCardVersionBytes);

        apdu = new byte[] {
                (byte) 0xAF
        };

        byte[] cardVersionBytes2 = transceive(apdu);
        cardVersionBytes2 = extractPayload(cardVersionBytes2);
        cardVersionBytes1 = CustomModules.getUtility().append(new byte[][] {cardVersionBytes1, cardVersionBytes2});

        cardVersionBytes2 = transceive(apdu);
        cardVersionBytes2 = extractPayload(cardVersionBytes2);
        cardVersion = CustomModules.getUtility().append(new byte[][] {cardVersionBytes1, cardVersionBytes2});
        return cardVersion;
    }

    private byte[] extractPayload(byte[] versionBytes) {
        byte[] cardVersionBytes;
        if (versionBytes[0] == (byte) 0xAF) {
            cardVersionBytes = Arrays.copyOfRange(versionBytes, 1, versionBytes.length);

        } else if (versionBytes[0] == PlusResponseCodes.successCode) {
            // the final frame carries an 8 byte MAC at its end when authenticated
            cardVersionBytes = Arrays.copyOfRange(versionBytes, 1, versionBytes.length - (authenticated ? 8 : 0));

        } else {
            throw new PICCException("Response : " + PlusResponseCodes.ackMessages.get(versionBytes[0]));
        }
        return cardVersionBytes;
    }

    /**
     * Do Originality check using asymmetric crypto method.
     * 
     * <p>
     * This method can be used to verify if the card is genuine NXP card or not.
     * The signature read from the card is verified against the given UID
     * using ECDSA secp224.
     * 
     * @return true if tag is NXP tag else false
     */
    @Override
    public final boolean doAsymmetricOriginalityCheck(byte[] uid) {
        boolean isGenuine = false;
        String msg = "";
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUSEV1_SL1", "doOriginalityCheck...");

        byte[] readSignature = readSignature();

        boolean verifSignature = customModules.getCrypto().getECDSASecp224CryptoGram().verifySignature(
                "044409ADC42F91A8394066BA83D872FB1D16803734E911170412DDF8BAD1A4DADFD0416291AFE1C748253925DA39A5F39A1C557FFACD34C62E",
                readSignature, uid);

        if (verifSignature) {
            isGenuine = true;
            msg = "signature verified with NXP Public key";
        } else {
            msg = "Signature can't verified";
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUSEV1_SL1", "doOriginalityCheck RESULT: verified" + msg);
        return isGenuine;
    }

    /**
     * Read the signature from PICC.
     * 
     * <p>
     * This method can be used to read the signature from PICC for verifying the
     * originality check
     * 
     * @return the signature read from the card, without the status byte
     */
    @Override
    public final byte[] readSignature() {
        byte[] apdu = new byte[] { (byte) 0x3C, (byte) 0x00 };
        apdu = transceive(apdu);
        if (apdu[0] != PlusResponseCodes.successCode) {
            throw new PICCException("Response : " + PlusResponseCodes.ackMessages.get(apdu[0]));
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "PLUSEV1_SL1",
                "resetAuth : " + CustomModules.getUtility().byteToHexString(apdu));
        return Arrays.copyOfRange(apdu, 1, apdu.length);
    }
}
