package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
*  This class represents an UltralightC card.<br>
*  The following methods can be used on this class:<br><br> 
*  {@link #authenticate(IKeyData)} Authenticates a session with Reader<br>
*  {@link #counterIncrement(int)}  increment the value of the Counter on the card<br>
*  {@link #counterRead()} reads the counter value<br> 
*  {@link #disableLockingAndConfiguration()}<br> 
*  {@link #lockBlockOfPage(int)} Locks the specified block on the PICC.<br>
*  {@link #lockBlockingOfAllDynamicPages()}<br> 
*  {@link #configurationMemoryAccess(int, byte)} method is used to enable access control on pages.<br>
*  {@link #isBlockOfPageLocked(int)} Method to check if block of pages on the PICC is locked or not.<br>
*  {@link #isPageLocked(int)} Method to check if specified numbered page on the PICC is locked or not.<br>
*  {@link #lockPage(int)} Allows caller to selectively lock the specified numbered page.<br>
*  {@link #makeCardReadOnly()} Allows caller to quickly make the card read only.<br>
*  {@link #program3DESkey(byte[])} program3DESkey to the Card.<br>
*  {@link #readPage(int)} reads the page bytes on the Card<br>
*  {@link #writeConfig(int, byte[])} writes bytes on the specified config page on the card<br>
*  {@link #writePage(int, byte[])} method is used to write specified bytes on the page.<br>
*/
public class UltralightC extends Ultralight implements IUltralightC {
	
	
	
	/**
	 * Cached config page-default is NULL.
	 */
	private byte[] cachedConfigPage = null;

	private ICrypto crypto;
	private ICryptoGram tripleDesCryptoGram;
	
	
	
	/**
	 * Parameterized Constructor
	 * @param customeModules
	 */
	UltralightC(CustomModules customeModules) {
		
		super(customeModules);
	
		if (customeModules == null) {
			throw new NullPointerException("tag is null!");
		}

        /* Assign the CustomModule */
		this.customModules = customeModules;
		cardType = CardType.UltralightC;
		startPage = 0x00;
		lastReadablePage = 0x2B;
		firstWritablePage = 0x02;
		lastWritablePage = 0x2F;

		firstUserPage = 0x04;
		lastUserPage = 0x27;
		userMemory = 0x90;
		totalMemory = 0xC0;
		
		crypto = customModules.getCrypto();
		tripleDesCryptoGram = crypto.getTripleDESCrypto(ICrypto.CryptAlgoMode.CBC);
		deliveryType = "MF0MOU2";	
	}
	
	/**
	 * Performs an AUTHENTICATE operation on the cards
	 *
	 * @param key
	 *        Key to be used for authentication
	 */
	@Override
	public void authenticate(IKeyData key) {
	

		// Step 1
		/* Authenticate command in Sequence:  1st Step */
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "Authenticate Step1");
	
		// AUTHENTICATE is the two-byte frame 0x1A 0x00; step 2 must follow on the same card
		// session.
		byte[] authComm = new byte[2];
        authComm[0] = (byte)0x1A;     // AUTHENTICATE command
        authComm[1] = (byte)0x00;
        
        byte[] response = customModules.getTransceive().apduExchange(authComm);
        
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "AuthenticateStep1 transceive result="+ customModules.getUtility().dumpBytes(response));
            
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "authenticateStep1 PARAMETERSResults...:response" +customModules.getUtility().dumpBytes(response));
        // The card answers the first frame with 0xAF followed by 8 bytes of encrypted RndB; any
        // other first byte ends authentication here.
        if((response[0]& 0xFF) != 0xAF){ 
            throw new SecurityException("Authenticate In Step-1 Failed!");
        }    
            
        // Only bytes 1..8 are taken; the response must hold at least 9 bytes or copyOfRange pads
        // with zeros.
        byte[] encRndB = Arrays.copyOfRange(response, 1, 9);
        
        
        
		// Step 2
        authenticateStep2(key,encRndB);
	

	}
	
	
	
    
    private void authenticateStep2(IKeyData keyData, byte[] encRndB) {
    	
    	customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "AuthenticateStep2 Parameter encRndB: "+ customModules.getUtility().dumpBytes(encRndB));
        // authenticate step 2
        byte[] challengeA = crypto.generateRandom(8);
        // The step-1 challenge is decrypted with an all-zero IV, which starts the CBC chain that
        // later steps continue.
        byte[] rndB = tripleDesCryptoGram.decrypt(keyData, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 },encRndB);
        // RndB' is RndB rotated one byte to the left, e.g. bytes 1..8 become 2..8,1; the card
        // checks this rotation to confirm the reader decrypted RndB.
        byte[] rotatedRndb = new byte[] { rndB[1], rndB[2], rndB[3], rndB[4], rndB[5], rndB[6], rndB[7], rndB[0] };

        byte[] rndAtoRndB = new byte[challengeA.length + 8];
        System.arraycopy(challengeA, 0, rndAtoRndB, 0, challengeA.length);
        System.arraycopy(rotatedRndb, 0, rndAtoRndB, challengeA.length, 8);

        // The IV for this encryption is the card's encrypted RndB, chaining CBC on from step 1, so
        // the card only accepts this frame if that ciphertext is passed unchanged.
        byte[] encrndAtoRndb = tripleDesCryptoGram.encrypt(keyData, encRndB, rndAtoRndB);
        // The last 8 ciphertext bytes become the IV for decrypting the card's reply, continuing
        // the same CBC chain.
        byte[] newIV = Arrays.copyOfRange(encrndAtoRndb, encrndAtoRndb.length - 8, encrndAtoRndb.length);
        
        // The frame is the 0xAF continuation byte followed by the 16-byte encrypted RndA || RndB'.
        byte[] authComm = new byte[1+encrndAtoRndb.length];//Command(1 byte)
        authComm[0] = (byte)0xAF; // Step 2 frame
        System.arraycopy(encrndAtoRndb, 0, authComm , 1, encrndAtoRndb .length);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "Command byte before transceive!!"+customModules.getUtility().dumpBytes(authComm )+ " Length : "+authComm .length);
        byte[] response = customModules.getTransceive().apduExchange(authComm);
		if (response == null) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "Response is null");
			throw new SecurityException("Authentication failed!");

		} else if ((response[0] & 0xFF) == 0x00) {
	  
            // Bytes 1..8 after the 0x00 status byte hold the card's encrypted RndA'; the loop
            // below assumes the decryption gives 8 bytes.
            byte[] encRnda = Arrays.copyOfRange(response, 1, 9);
            
            
            byte[] rndA = tripleDesCryptoGram.decrypt(keyData, newIV, encRnda);
            // The card must return RndA rotated one byte to the left; any byte that differs means
            // the card does not hold the same key.
            byte[] dncp = customModules.getUtility().rotateOneByteLeft(challengeA);
            for (int i = 0; i < rndA.length; i++) {
                if (dncp[i] != rndA[i]) {
                	customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "random A from card does not match");
                    throw new SecurityException("Authentication failed!");
                }
            }
           
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "Authentication Process Completed");

        } else {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "Authenticate Step2 returned unexpected response");
			throw new SecurityException("Authentication failed!");
        }
		

    }
   
    
    @Override
    public boolean isPageLocked(int pageNo){
    	boolean locked =true;
    	
    	customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "Is PageLocked Parameter: PageNo: "+ pageNo);
        // Pages 0 and 1 have no lock bits, so valid page numbers start at 0x02; pages below 0x10
        // use the static lock bytes handled by the superclass.
        if(isValidWritePage(pageNo) && pageNo >= 0x02){
        	if(pageNo < 0x10){
                locked=super.isPageLocked(pageNo);
        	}else if (pageNo <= 0x2F) {
            	/*Case 2: Page No is 16 or more.*/
            	// lock bytes in page 0x28
                
                byte [] lockData= null;
                byte [] command = null;
                byte [] response=null;
                byte Byte0=0x00;
                byte Byte1=0x00;
            
                /* Read Command */
                command = customModules.getUtility().append((byte)0x30, (byte)0x28);
                // A READ of page 0x28 returns the dynamic lock bytes in its first two bytes; each
                // bit covers a group of four pages or a single config page.
                response = customModules.getTransceive().apduExchange(command);
                /* fill the buffer */
                lockData = Arrays.copyOfRange(response,0,4);
      
            
                Byte0=(byte)(lockData[0] & 0xFF);
                Byte1=(byte)(lockData[1] & 0xFF);
            
                /*Page 0x10 to 0x13 use Bit 1*/
                if(pageNo >= 0x10 && pageNo <0x14){
                	if((Byte0 & 0x02) == 0){
                	 locked = false;
                 } 
                }else if(pageNo >= 0x14 && pageNo <0x18){
                	if((Byte0 & 0x04) == 0){
                	 locked = false;
                 }
                } else if(pageNo  >= 0x18 && pageNo<0x1C){
                	if((Byte0 & 0x08) == 0){
                	 locked = false;
                 }
                } else if(pageNo  >= 0x1C && pageNo<0x20){
                	if((Byte0 & 0x20) == 0){
                	 locked = false;
                 }
                } else if(pageNo  >= 0x20 && pageNo<0x24){
                	if((Byte0 & 0x40) == 0){
                	 locked = false;
                 }
                } else if(pageNo  >= 0x24 && pageNo<0x28){
                	if((Byte0 & 0x80) == 0){
                	 locked = false;
                 }
                }else if(pageNo  == 0x29){
                	if((Byte1 & 0x10) == 0){
                	 locked = false;
                 }
                }else if(pageNo  == 0x2A){
                	if((Byte1 & 0x20) == 0){
                	 locked = false;
                 }
                }else if(pageNo  == 0x2B){
                	if((Byte1 & 0x40) == 0){
                	 locked = false;
                 }
                }else{
                	if((Byte1 & 0x80) == 0){
                		 locked = false;
                	}
                }
            }else{
                throw new IllegalArgumentException("Invalid Page Number");
            }
            
        }else{
            throw new IllegalArgumentException("Invalid Page Number");
        }
        
    	return locked;
    }
   
    /*Lock Page with PageNo*/
    @Override
    public void lockPage(int pageNo){
    	customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "Lock Page Parameter: PageNo: "+ pageNo);
        if(isValidWritePage(pageNo) && pageNo >= 0x02){
        	if(pageNo < 0x10){
            	super.lockPage(pageNo);
        	}else if (pageNo <= 0x2F) {
            	/*Case 2: Page No is 16 or more.*/
            	// lock bytes in page 0x28
                byte [] command = null;
                byte [] response=null;
                command = customModules.getUtility().append((byte)0x30, (byte)0x28);
                response = customModules.getTransceive().apduExchange(command);
                
                /*Page 0x10 to 0x13 use Bit 1*/
                if(pageNo >= 0x10 && pageNo <0x14){
                	// Lock bits are OR-ed into the bytes just read, so bits already set stay set;
                	// bits that are set cannot be cleared again.
                	response[0] = (byte) (response[0] | 0x02);
                } else if(pageNo >= 0x14 && pageNo <0x18){
                	response[0] = (byte) (response[0] | 0x04);
                } else if(pageNo  >= 0x18 && pageNo<0x1C){
                	response[0] = (byte) (response[0] | 0x08);
                } else if(pageNo  >= 0x1C && pageNo<0x20){
                	response[0] = (byte) (response[0] | 0x20);
                } else if(pageNo  >= 0x20 && pageNo<0x24){
                	response[0] = (byte) (response[0] | 0x40);
                } else if(pageNo  >= 0x24 && pageNo<0x28){
                	response[0] = (byte) (response[0] | 0x80);
                }else if(pageNo  == 0x29){
                	response[1] = (byte) (response[1] | 0x10);
                }else if(pageNo  == 0x2A){
                	response[1] = (byte) (response[1] | 0x20);
                }else if(pageNo  == 0x2B){
                	response[1] = (byte) (response[1] | 0x40);
                }else{
                	response[1] = (byte) (response[1] | 0x80);
                }
                
                // Only the first four bytes are written back, since the READ returns more than one
                // page.
                writeConfig(0x28, Arrays.copyOfRange(response,0, 4));
                
                // The cache holds the whole read response with the new bit set, so
                // makeCardReadOnly can reuse it without reading again.
                cachedConfigPage = response;
                
             }else{
                throw new IllegalArgumentException("Invalid Page Number");
            }
        }else{
            throw new IllegalArgumentException("Invalid Page Number");
        }
    }
    /**
     * Check whether the lock bit of the block containing the given page is set.
     *
     * @param pageNo for which the lock status is to be checked
     * @return true if locked, false otherwise
     */
    @Override
    public boolean isBlockOfPageLocked(int pageNo) {
    	
    	customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "Is Block Of Page Locked Parameter: PageNo: "+ pageNo);
    	boolean isPageLocked=true;
        if(isValidWritePage(pageNo) && pageNo >= 0x02){
        	if(pageNo <= 0x0F){
                isPageLocked=super.isPageLocked(pageNo);
        	}else if (pageNo <= 0x2F) {
             /*Case 2: Page No is 16 or more.*/
            	
            	// lock bytes in page 0x28
            	byte [] lockData= null;
                byte [] command = null;
                byte [] response=null;
                byte Byte0=0x00;
                byte Byte1=0x00;
           
                
                command = customModules.getUtility().append((byte)0x30, (byte)0x28);
                response = customModules.getTransceive().apduExchange(command);
                /*fill the buffer*/
                lockData = Arrays.copyOfRange(response,0,3);
                Byte0=(byte)(lockData[0] & 0xFF);
                Byte1=(byte)(lockData[1] & 0xFF);
                
                // Block-lock bits freeze the matching lock bits: 0x01 covers 0x10-0x1B and 0x10
                // covers 0x1C-0x27 in byte 0; the low nibble of byte 1 covers config pages.
                if(pageNo >= 0x10 && pageNo <0x1C){
                	if((Byte0 & 0x01) ==0){
                		isPageLocked=false;
                	}
                }else if(pageNo >= 0x1C && pageNo <0x28){
                	if((Byte0 & 0x10) ==0){
                		isPageLocked=false;
                	}
                }else if(pageNo  == 0x29){
                	if((Byte1 & 0x01) ==0){
                		isPageLocked=false;
                	}
                }else if(pageNo  == 0x2A){
                	
                	if((Byte1 & 0x02) ==0){
                		isPageLocked=false;
                	}
                }else if(pageNo  == 0x2B){
                	
                	if((Byte1 & 0x04) ==0){
                		isPageLocked=false;
                	}
                }else{
                	
                	if((Byte1 & 0x08) ==0){
                		isPageLocked=false;
                	}
                }
               
        	}else{
                throw new IllegalArgumentException("Invalid Page Number");
            }
        }else{
            throw new IllegalArgumentException("Invalid Page Number");
        }
        
        return isPageLocked;
    }
    

    /**
     * Lock the block corresponding to the given page.
     *
     * @param pageNo for which the block is to be locked.
     */
    @Override
    public void lockBlockOfPage(int pageNo) {
    	customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "Lock Block Parameter pageNumber: "+ pageNo);
    	
    	if(isValidWritePage(pageNo) && pageNo >= 0x02){
        	if(pageNo <= 0x0F){
        		// For static pages this sets the page's own lock bit through the superclass rather
        		// than a block-lock bit.
        		super.lockPage(pageNo);
        	}else if (pageNo <= 0x2F) {
            	/*Case 2: Page No is 16 or more.*/
            	// lock bytes in page 0x28
            	byte [] lockData= null;
                byte [] command = null;
                byte [] response=null;
               
                command = customModules.getUtility().append((byte)0x30, (byte)0x28);
                response = customModules.getTransceive().apduExchange(command);
                /* fill the buffer */
                lockData = Arrays.copyOfRange(response,0,3);
                if(pageNo >= 0x10 && pageNo <0x1C){
                	lockData[0]= (byte) (lockData[0] | 0x01);
                }else if(pageNo >= 0x1C && pageNo <0x28){
                	lockData[0]= (byte) (lockData[0] | 0x10);
                }else if(pageNo == 0x29){
                	lockData[1]= (byte) (lockData[1] | 0x01);
                }else if(pageNo == 0x2A){
                	lockData[1]= (byte) (lockData[1] | 0x02);
                }else if(pageNo == 0x2B){
                	lockData[1]= (byte) (lockData[1] | 0x04);
                }else{
                	lockData[1]= (byte) (lockData[1] | 0x08);
                }
       
                // lockData holds three bytes, so copying up to four pads the fourth byte written
                // to page 0x28 with zero.
                writeConfig(0x28, Arrays.copyOfRange(lockData,0,4));
                
                cachedConfigPage=lockData;
             
        	}else{
                throw new IllegalArgumentException("Invalid Page Number");
            }
        }else{
            throw new IllegalArgumentException("Invalid Page Number");
        }
    }
    
    /**
     * Program the 3DES key to pages 0x2C to 0x2F.
     *
     * @param newKey 16 byte key
     */
    @Override
    public void program3DESkey(byte[] newKey) {
        /* Validate the parameters */
    	
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C",
				"Program3DESkey Parameternewkey length: "+ newKey.length);
        // A 3DES key is two 8-byte halves; any other length is rejected before anything is
        // written.
        if(newKey.length != 16)
        {
            /* Exception will be thrown as the parameters does not match. */
            throw new IllegalArgumentException("program3DESkey - wrong key length");
        }
		
		/* Each 4 byte part of the key is stored byte-reversed */
		byte []  page2C = new byte[4];
		byte []  page2D = new byte[4];
		byte []  page2E = new byte[4];
		byte []  page2F = new byte[4];
		// Each half goes to the card with its two 4-byte words swapped and each word
		// byte-reversed, e.g. key bytes 0..7 become 7,6,5,4 then 3,2,1,0.
		page2C[0] = newKey[7];
		page2C[1] = newKey[6];
		page2C[2] = newKey[5];
		page2C[3] = newKey[4];
		
		page2D[0] = newKey[3];
		page2D[1] = newKey[2];
		page2D[2] = newKey[1];
		page2D[3] = newKey[0];
		
		page2E[0] = newKey[15];
		page2E[1] = newKey[14];
		page2E[2] = newKey[13];
		page2E[3] = newKey[12];
		
		page2F[0] = newKey[11];
		page2F[1] = newKey[10];
		page2F[2] = newKey[9];
		page2F[3] = newKey[8];
		
		
		/*Write Page 0x2C*/
		writePage(0x2C,page2C);
		
		/*Write Page 0x2D*/
		writePage(0x2D,page2D);
		
		/*Write Page 0x2E*/
		writePage(0x2E,page2E);
		
		/*Write Page 0x2F*/
		writePage(0x2F,page2F);

    }
    
    
    /**
     * Setting up access control pages i.e. page 42 and page 43.
     *
     * @param page42 value written to the first byte of page 42
     * @param Page43 value written to the first byte of page 43
     */
    @Override
    public void configurationMemoryAccess(int page42, byte Page43){
    	
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "configMemoryAccess Parameter pageNumber: "+ page42 +"conf: "+Page43);
    	  	
    	// Only byte 0 of each page is set; the other three bytes are written as zero.
    	byte [] pageAuth0 = {(byte)page42,0x00,0x00,0x00};
    	byte [] pageAuth1 = {Page43,0x00,0x00,0x00};
    	
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "configMemoryAccess: pageAuth0="+ customModules.getUtility().dumpBytesAscii(pageAuth0));
		
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "configMemoryAccess: pageAuth1="+ customModules.getUtility().dumpBytesAscii(pageAuth1));
    	  	

		/*Write Page 0x2A*/
		writePage(0x2A,pageAuth0);
		
		/*Write Page 0x2B*/
		writePage(0x2B,pageAuth1);


	}
    
    
    /**
     * Returns the current counter value.
     *
     * @return the value of counter
     */
    @Override
    public int counterRead() {
    	byte[] memory=null;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "READ DEFAULT COUNTER");

		byte[] command = customModules.getUtility().append((byte)0x30, (byte)0x29);
		byte[] response = customModules.getTransceive().apduExchange(command);
		byte[] commandResults = Arrays.copyOfRange(response, 0, 4);
		// Keep the Result inside memory
		memory = Arrays.copyOfRange(commandResults,0,4);
		// The counter is stored low byte first in bytes 0 and 1 of page 0x29; they are swapped
		// into big-endian bytes 2 and 3, e.g. 0x05 0x01 reads as 0x0105 = 261.
		byte temp=memory[1]	;
        memory[2]= temp; 
        temp=memory[0]	;
        memory[3]= temp; 
        memory[0]=0x00;
        memory[1]=0x00;
			
	
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "CounterRead RESULT: "+ customModules.getUtility().dumpBytes(memory));

        // Bytes 0 and 1 are cleared, so the result is always between 0 and 0xFFFF.
        return ByteBuffer.wrap(memory).getInt();

    }

    /**
     * increments the default counter by the given value.
     *
     * @param value to be incremented.
     */
    @Override
    public void counterIncrement(int value) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "CounterIncrement Parameter Counter value: "+ value);

    	if(value<0||value>15 ){
    		throw new IllegalArgumentException("Value should be between 0 and 15 ");

    	}
    	 // The value is moved into byte 0 low byte first to match the counter layout, e.g. 9 is
    	 // written as 09 00 00 00 to page 0x29.
    	 byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
    	 byte  temp = bytes[3];
    	 bytes[0]= temp;
    	 temp = bytes[2];
    	 bytes[1]= temp; 
    	 bytes[2]=0x00;
    	 bytes[3]=0x00;
	
        byte[] writeComm = null;
		writeComm = customModules.getUtility().append((byte)0xA2, (byte)0x29 , bytes);
		// The WRITE response is not checked, so a rejected increment raises no error here.
		customModules.getTransceive().apduExchange(writeComm);	
       
    }
    
    /**
     * NOTE: Once the card is made read Only then it cannot be reverted.
     * Make the card as Read Only
     */
	@Override
	public void makeCardReadOnly() {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "Making Card Read Only :");
			
		/*
		 * Set the lock bits in page 0x02
		 */
		if(lockBytes == null){
        	lockBytes = readPage(0x02);
        }
		byte[]	cacheLockByte = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);
		// 0xF8 sets the lock bits of byte 2 and leaves its three low bits alone; byte 3 is fully
		// set.
		cacheLockByte[2] |= 0xF8;
		cacheLockByte[3] |= 0xFF;
		// Page 0x02 is locked first, then page 0x28, so an error between the two writes leaves
		// only the static area locked.
		writeConfig(0x02, Arrays.copyOfRange(cacheLockByte, 0, 4));
		
		lockBytes = cacheLockByte;

		/*
		 * Write 0x28 page	
		 */
		if (cachedConfigPage == null) {
            cachedConfigPage = readPage(0x28);
		}
		byte[] cacheConfigByte = Arrays.copyOfRange(cachedConfigPage, 0, cachedConfigPage.length);
		// 0xEE sets every page-lock bit in byte 0 except the block-lock bits 0x01 and 0x10, and
		// 0xF0 sets only the upper-nibble page-lock bits of byte 1.
		cacheConfigByte[0] |= 0xEE;
		cacheConfigByte[1] |= 0xF0;
		writeConfig(0x28, Arrays.copyOfRange(cacheConfigByte, 0, 4));
		cachedConfigPage = cacheConfigByte;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "write RESULT: SUCCESS "+ true);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight C", "lockPage RESULT"+"SUCCESS");

	}
	


	/**
	 * Sets the block-locking bits of the static pages and CC page,
	 * then those of the dynamic lock pages.
	 */
	@Override
	public void disableLockingAndConfiguration(){
		// Static pages and the CC page are handled first, then the dynamic lock bytes.
		lockBlockingOfAllStaticPagesAndCCPage();
		lockBlockingOfAllDynamicPages();	
	}
	

	
	/**
	 * Sets the block-locking bits in the lock bytes of page 0x28.
	 */
	@Override
	public void lockBlockingOfAllDynamicPages() {
	
		// read data first
		byte [] response=null;
		byte [] memory = null;
		response = readPage(0x28);
		memory = Arrays.copyOfRange(response,0,response.length);
	 
		// set lock bits 
         memory[0] = (byte) (memory[0] | 0x11);
         memory[1] = (byte) (memory[1] | 0x0F);
			
			writeConfig(0x28, Arrays.copyOfRange(memory,0, 4));
		
		
	}

}
