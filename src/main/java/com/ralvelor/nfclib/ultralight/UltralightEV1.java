package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Handles the two UltralightEV1 sizes told apart by the GET_VERSION reply. Lock state for pages 16
 * to 35 lives in the dynamic lock bytes of page 36, which only the larger variant has.
 */
public class UltralightEV1 extends Ultralight implements IUltralightEV1 {

	private static final byte[] encodedData = { 39, -102, 53, -20, 4, 5,
			-9, 9, -6, 0, 47, 2, -1, 1, -46, 47, -44, 0, 41, -46, 49, -51, 3,
			0, 48, -50, 49, -3, -44, 0, -2, 5, 1, 40, -41, -6, 5, -2, 1, -2,
			49, -52, 0, 6, -6, 7, 45, -53, 1, 6, -5, 7, -7, 52, -5, 5, -52, 1,
			-1, 0, 4, 43, -40, -3, 0, -5, 3, 46, -42 };

	private static int flagSeed;

	static {
		flagSeed = 1;
	}

	private static final byte[] version11 = { '\0', 4, 3, 1, 1, 0, 11, 3 };

	private static final byte[] version21 = { '\0', 4, 3, 1, 1, 0, 14, 3 };

	private int lockPageStart;

	private int secondLockPage;

	private byte[] dynamicLockBytes;

	private byte[] passwordConfigBytes;

	private int passwordConfigPage;

	/**
	 * Sends GET_VERSION while building, so a card must already be reachable through customModules.
	 * The connection is closed again before the reply is matched. Any reply other than the two
	 * known ones (byte 3, the 17 pF / 50 pF subtype, aside) fails construction.
	 */
	UltralightEV1(CustomModules customModules) {
		super(customModules);
		this.lockPageStart = 2;
		this.secondLockPage = 0;
		this.dynamicLockBytes = null;
		this.passwordConfigBytes = null;
		if (customModules == null) {
			throw new IllegalArgumentException("customModules is null!");
		}
		this.customModules = customModules;
		// Queried before the reader is closed, because the reply decides every page limit set
		// below.
		byte[] versionInfo = getVersion();
		if (getReader().isConnected()) {
			getReader().close();
		}
		if (isVersion(versionInfo, version11)) {
			cardType = CardType.UltralightEV1_11;
			startPage = 0;
			// Page limits for the small variant: 20 pages of 4 bytes each give totalMemory 80, and
			// user pages 4 to 15 give 48 bytes.
			lastReadablePage = 19;
			firstWritablePage = 2;
			lastWritablePage = 19;
			firstUserPage = 4;
			lastUserPage = 15;
			passwordConfigPage = 16;
			totalMemory = 80;
			if (versionInfo[3] == 1) {
				deliveryType = "MF0UL11";
			} else {
				deliveryType = "MF0ULH11";
			}
		} else if (isVersion(versionInfo, version21)) {
			cardType = CardType.UltralightEV1_21;
			startPage = 0;
			// Page limits for the large variant: 41 pages of 4 bytes each give totalMemory 164,
			// and user pages 4 to 35 give 128 bytes.
			lastReadablePage = 40;
			firstWritablePage = 2;
			lastWritablePage = 40;
			firstUserPage = 4;
			lastUserPage = 35;
			passwordConfigPage = 37;
			secondLockPage = 36;
			totalMemory = 164;
			if (versionInfo[3] == 1) {
				deliveryType = "MF0UL21";
			} else {
				deliveryType = "MF0ULH21";
			}
		} else {
			throw new NxpNfcLibException("Unknown UltraLight EV1 Tag Type");
		}
	}

	/*
	 * UltralightEV1 Specific Public API calls
	 */

	/**
	 * Returns whether the given page (2 to 35) is locked. Pages above 15 are
	 * checked against the dynamic lock bytes in page 36.
	 *
	 * @param pageNumber
	 *            the page to check
	 */
	@Override
	public boolean isPageLocked(int pageNumber) {
		boolean result = true;
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"isPageLocked ParameterpageNumber: " + pageNumber);
		// Pages 0 and 1 are rejected even if isValidWritePage accepts them. Pages 2 to 15 use the
		// static lock bytes of the parent class.
		if (isValidWritePage(pageNumber) && pageNumber >= 2) {
			if (pageNumber < 16) {
				result = super.isPageLocked(pageNumber);
			} else if (pageNumber <= 35) {
				// READ (0x30) of page 36 returns more than one page. Only the first 4 bytes, which
				// belong to page 36, are kept.
				byte[] data = customModules.getTransceive()
						.apduExchange(
								CustomModules.getUtility()
										.append((byte) 48, (byte) 36));
				data = Arrays.copyOfRange(data, 0, 4);
				// Each bit of byte 0 covers two pages: page p uses bit (p - 16) / 2. For example,
				// page 21 gives bit 2 (mask 4). Pages 32 to 35 continue in byte 1.
				if (pageNumber >= 16 && pageNumber < 18) {
					if ((data[0] & 1) == 0) {
						result = false;
					}
				} else if (pageNumber >= 18 && pageNumber < 20) {
					if ((data[0] & 2) == 0) {
						result = false;
					}
				} else if (pageNumber >= 20 && pageNumber < 22) {
					if ((data[0] & 4) == 0) {
						result = false;
					}
				} else if (pageNumber >= 22 && pageNumber < 24) {
					if ((data[0] & 8) == 0) {
						result = false;
					}
				} else if (pageNumber >= 24 && pageNumber < 26) {
					if ((data[0] & 16) == 0) {
						result = false;
					}
				} else if (pageNumber >= 26 && pageNumber < 28) {
					if ((data[0] & 32) == 0) {
						result = false;
					}
				} else if (pageNumber >= 28 && pageNumber < 30) {
					if ((data[0] & 64) == 0) {
						result = false;
					}
				} else if (pageNumber >= 30 && pageNumber < 32) {
					if ((data[0] & 128) == 0) {
						result = false;
					}
				} else if (pageNumber >= 32 && pageNumber < 34) {
					if ((data[1] & 1) == 0) {
						result = false;
					}
				} else if ((data[1] & 2) == 0) {
					result = false;
				}
			} else {
				throw new IllegalArgumentException("Invalid Page Number");
			}
		} else {
			throw new IllegalArgumentException("Invalid Page Number");
		}
		return result;
	}

	/**
	 * Locks the given page (2 to 35). Pages above 15 are locked through the
	 * dynamic lock bytes in page 36, which MF0UL11 does not support.
	 *
	 * @param pageNumber
	 *            the page to be locked
	 */
	@Override
	public void lockPage(int pageNumber) {
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"lockPage ParameterpageNumber: " + pageNumber);
		if (isValidWritePage(pageNumber) && pageNumber >= 2) {
			if (pageNumber < 16) {
				super.lockPage(pageNumber);
			} else if (pageNumber <= 35) {
				// Page 36 is missing on the small variant, so no dynamic lock bits can be set
				// there.
				if (cardType != CardType.UltralightEV1_11) {
					// Read-modify-write: OR-ing into the current page keeps the lock bits that are
					// already set. Bits are only ever set here, never cleared.
					byte[] data = customModules.getTransceive()
							.apduExchange(
									CustomModules.getUtility().append(
											(byte) 48, (byte) 36));
					data = Arrays.copyOfRange(data, 0, 4);
					if (pageNumber >= 16 && pageNumber < 18) {
						data[0] |= 1;
					} else if (pageNumber >= 18 && pageNumber < 20) {
						data[0] |= 2;
					} else if (pageNumber >= 20 && pageNumber < 22) {
						data[0] |= 4;
					} else if (pageNumber >= 22 && pageNumber < 24) {
						data[0] |= 8;
					} else if (pageNumber >= 24 && pageNumber < 26) {
						data[0] |= 16;
					} else if (pageNumber >= 26 && pageNumber < 28) {
						data[0] |= 32;
					} else if (pageNumber >= 28 && pageNumber < 30) {
						data[0] |= 64;
					} else if (pageNumber >= 30 && pageNumber < 32) {
						data[0] |= 128;
					} else if (pageNumber >= 32 && pageNumber < 34) {
						data[1] |= 1;
					} else {
						data[1] |= 2;
					}
					// The cache is updated only after the write returns. A failed write leaves
					// dynamicLockBytes as it was.
					writeConfig(36, Arrays.copyOfRange(data, 0, 4));
					dynamicLockBytes = data;
				} else {
					throw new IllegalArgumentException(
							"Ultralight MF0UL11 does not support the locking of page > 15");
				}
			} else {
				throw new IllegalArgumentException("Invalid Page Number");
			}
		} else {
			throw new IllegalArgumentException("Invalid Page Number");
		}
	}

	/**
	 * Returns whether the block containing the given page (2 to 35) is
	 * locked.
	 *
	 * @param pageNumber
	 *            the pageNumber of block
	 */
	@Override
	public boolean isBlockOfPageLocked(int pageNumber) {
		boolean result = true;
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"Is BlockLocked ParameterpageNumber: " + pageNumber);
		if (isValidWritePage(pageNumber) && pageNumber >= 2) {
			if (pageNumber < 16) {
				result = super.isPageLocked(pageNumber);
			} else if (pageNumber <= 35) {
				byte[] data = customModules.getTransceive()
						.apduExchange(
								CustomModules.getUtility()
										.append((byte) 48, (byte) 36));
				data = Arrays.copyOfRange(data, 0, 4);
				// Block lock bits in byte 2 each cover four pages: page p uses bit (p - 16) / 4.
				// For example, page 29 gives bit 3 (mask 8). Pages 32 to 35 share bit 4.
				if (pageNumber >= 16 && pageNumber < 20) {
					if ((data[2] & 1) == 0) {
						result = false;
					}
				} else if (pageNumber >= 20 && pageNumber < 24) {
					if ((data[2] & 2) == 0) {
						result = false;
					}
				} else if (pageNumber >= 24 && pageNumber < 28) {
					if ((data[2] & 4) == 0) {
						result = false;
					}
				} else if (pageNumber >= 28 && pageNumber < 32) {
					if ((data[2] & 8) == 0) {
						result = false;
					}
				} else if ((data[2] & 16) == 0) {
					result = false;
				}
			} else {
				throw new IllegalArgumentException("Invalid Page Number");
			}
		} else {
			throw new IllegalArgumentException("Invalid Page number");
		}
		return result;
	}

	/**
	 * Locks the block containing the given page (2 to 35).
	 *
	 * @param pageNumber
	 *            the pageNumber of block
	 */
	@Override
	public void lockBlockOfPage(int pageNumber) {
		customModules.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"LockBlock ParameterpageNumber: " + pageNumber);
		if (isValidWritePage(pageNumber) && pageNumber >= 2) {
			if (pageNumber < 16) {
				// Below page 16 there is no separate block lock, so this locks the single page
				// through the parent class.
				super.lockPage(pageNumber);
			} else if (pageNumber <= 35) {
				byte[] data = customModules.getTransceive()
						.apduExchange(
								CustomModules.getUtility().append(
										(byte) 48, (byte) 36));
				data = Arrays.copyOfRange(data, 0, 4);
				if (pageNumber >= 16 && pageNumber < 20) {
					data[2] |= 1;
				} else if (pageNumber >= 20 && pageNumber < 24) {
					data[2] |= 2;
				} else if (pageNumber >= 24 && pageNumber < 28) {
					data[2] |= 4;
				} else if (pageNumber >= 28 && pageNumber < 32) {
					data[2] |= 8;
				} else {
					data[2] |= 16;
				}
				writeConfig(36, Arrays.copyOfRange(data, 0, 4));
				dynamicLockBytes = data;
			} else {
				throw new IllegalArgumentException("Invalid Page Number");
			}
		} else {
			throw new IllegalArgumentException("Invalid Page number");
		}
	}

	/**
	 * Reads the current value of the addressed counter.
	 *
	 * @param counterNumber
	 *            the valid counter number
	 * @return the counter value.
	 */
	@Override
	public int counterRead(int counterNumber) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"Ultralight EV1", "CounterRead ParameterCounter No: " + counterNumber);
		if (counterNumber >= 0 && counterNumber < 3) {
			byte[] counterValue = { '\0', '\0', '\0', '\0' };
			byte[] response = customModules.getTransceive().apduExchange(
					new byte[] { 57, (byte) counterNumber });
			if (response.length != 0) {
				// the card sends the 3-byte value least significant byte first
				System.arraycopy(response, 0, counterValue, 0, 3);
				// Reorders the 3 reply bytes b0 b1 b2 into {0, b2, b1, b0} for a big-endian
				// getInt. For example, a reply of 01 02 03 reads as 0x030201.
				counterValue[3] = counterValue[0];
				counterValue[0] = counterValue[2];
				counterValue[2] = counterValue[1];
				counterValue[1] = counterValue[0];
				counterValue[0] = 0;
				int value = ByteBuffer.wrap(counterValue).getInt();
				customModules.getLogger().log(ILogger.LogLevel.DEBUG,
						"Ultralight EV1", "counterRead RESULT: counterValue" + value);
				return value;
			} else {
				throw new InvalidResponseLengthException(
						"Response length is zero");
			}
		} else {
			throw new IllegalArgumentException("Invalid Counter Number!");
		}
	}

	/**
	 * Increments the addressed counter by the passed value
	 *
	 * @param counterNumber
	 *            the valid counter number
	 * @param value
	 *            data to increment the counter Number.
	 */
	@Override
	public void counterIncrement(int counterNumber, int value) {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,"Ultralight EV1",
				"CounterIncrement ParameterCounter No: " + counterNumber
						+ "Value: " + value);
		byte tmp;
		if (counterNumber >= 0 && counterNumber < 3) {
			// Zero is rejected along with negative values.
			if (value > 0) {
				// putInt writes big-endian; the swaps below turn that into 3 bytes, least
				// significant first, plus a zero fourth byte. For example, value 0x000102 is sent
				// as 02 01 00 00. Any bits above 24 are not sent.
				byte[] dataByte = ByteBuffer.allocate(4).putInt(value).array();
				dataByte[0] = dataByte[3];
				dataByte[3] = 0;
				tmp = dataByte[1];
				dataByte[1] = dataByte[2];
				dataByte[2] = tmp;
				customModules.getTransceive().apduExchange(
						CustomModules.getUtility().append((byte) -91,
								(byte) counterNumber, new byte[][] { dataByte }));
			} else {
				throw new IllegalArgumentException(
						"The Counter Value should not be negative");
			}
		} else {
			throw new IllegalArgumentException("Invalid Counter Number!");
		}
	}

	/**
	 * Reads out the tearing flag of the addressed counter.
	 *
	 * @param counterNumber
	 *            the valid counter number
	 */
	@Override
	public boolean checkTearingEvent(int counterNumber) {
		boolean result = false;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"Ultralight EV1", "checkTearingEvent PARAMETERSCounter No: " + counterNumber);

		if (counterNumber >= 0 && counterNumber < 3) {
			byte[] data = customModules.getTransceive().apduExchange(
					CustomModules.getUtility()
							.append((byte) 62, (byte) counterNumber));
			// 0xBD is the only first byte treated as an intact counter. Any other value is
			// reported as a tearing event.
			if (data[0] != -67) {
				result = true;
			}
		} else {
			throw new IllegalArgumentException("Invalid Counter Number!");
		}
		return result;
	}

	/**
	 * Sends the password to the card and returns its response.
	 *
	 * @param password
	 *            the password is a byte array of Length 4 Bytes.
	 */
	@Override
	public byte[] authenticatePwd(byte[] password) {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG, "Ultralight EV1",
				"authenticatePwd PARAMETERS: paasword: <hidden>");

		if (password.length != 4) {
			throw new IllegalArgumentException(
					"The password length should be four");
		} else {
			byte[] response = customModules.getTransceive().apduExchange(
					CustomModules.getUtility().append((byte) 27, password));

			customModules.getLogger().log(
					ILogger.LogLevel.DEBUG, "Ultralight EV1",
					"authenticatePwd RESULT: response"
							+ CustomModules.getUtility().dumpBytes(response));
			// Counted on every attempt that gets a reply, whatever the reply says.
			LicenseManager.incrementCounter();
			return response;
		}
	}

	/**
	 * Set a new password entered by the user
	 *
	 * @param password
	 *            the password is a byte array of Length 4 Bytes.
	 */
	@Override
	public void programPwd(byte[] password) {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,"Ultralight EV1",
				"programPwd PARAMETERS: " + password);
		if (password.length == 4) {
			switch (cardType) {
			// The PWD page is passwordConfigPage + 2: page 18 on the small variant and page 39 on
			// the large one. The default branch is never reached, because the constructor accepts
			// only these two types.
			case UltralightEV1_11:
				customModules.getTransceive().apduExchange(
						CustomModules.getUtility().append((byte) -94,
								(byte) 18, new byte[][] { password }));
				break;
			case UltralightEV1_21:
				customModules.getTransceive().apduExchange(
						CustomModules.getUtility().append((byte) -94,
								(byte) 39, new byte[][] { password }));
				break;
			default:
				break;
			}
		} else {
			throw new IllegalArgumentException(
					"The paasword length should be Four");
		}
	}

	/**
	 * Set a new PACK.
	 *
	 * @param pack
	 *            the Packbyte is a byte array of Length 2 Bytes.
	 */
	@Override
	public void programPack(byte[] pack) {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,"Ultralight EV1", "programPack PARAMETERS: " + pack);
		if (pack.length == 2) {
			byte dataToWrite[] = new byte[4];
			// The two PACK bytes go first, and the remaining two bytes of the page stay zero. The
			// target page is passwordConfigPage + 3: page 19 or page 40.
			System.arraycopy(pack, 0, dataToWrite, 0, pack.length);
			switch (cardType) {
			case UltralightEV1_11:
				customModules.getTransceive().apduExchange(
						CustomModules.getUtility().append((byte) -94,
								(byte) 19, new byte[][] { dataToWrite }));
				break;
			case UltralightEV1_21:
				customModules.getTransceive().apduExchange(
						CustomModules.getUtility().append((byte) -94,
								(byte) 40, new byte[][] { dataToWrite }));
				break;
			default:
				break;
			}
		} else {
			throw new IllegalArgumentException(
					"The pack(response) length should be Two");
		}

	}

	/**
	 * Adjusts the password protection: the AUTH0 byte defines the first page
	 * for which the password verification is required, and the protect flag
	 * enables or disables the protection.
	 *
	 * @param protect
	 *            , the password Protection flag
	 *
	 * @param mFromPageAddress
	 *            , the AUTH0 byte value, the first protected page
	 */
	@Override
	public void enablePasswordProtection(boolean protect, int mFromPageAddress) {
		if (mFromPageAddress >= 0 && mFromPageAddress <= 255) {
			// Read once and then cached. readPage must return at least 8 bytes, because the second
			// configuration page is taken from bytes 4 to 7.
			if (this.passwordConfigBytes == null) {
				this.passwordConfigBytes = readPage(this.passwordConfigPage);
			}

			byte[] newPasswordConfigBytes = Arrays.copyOfRange(
					this.passwordConfigBytes, 0,
					this.passwordConfigBytes.length);
			// AUTH0 is byte 3 of the first configuration page. It is written before the protect
			// flag on the next page.
			newPasswordConfigBytes[3] = (byte) mFromPageAddress;
			writeConfig(passwordConfigPage,
					Arrays.copyOfRange(newPasswordConfigBytes, 0, 4));
			if (protect) {
				// Only bit 7 is set when enabling. Disabling clears only that bit of the first
				// byte of the second page.
				newPasswordConfigBytes[4] |= 0x80;
			} else {
				newPasswordConfigBytes[4] &= 0x7f;
			}
			writeConfig(passwordConfigPage + 1,
					Arrays.copyOfRange(newPasswordConfigBytes, 4, 8));
			// The cache is replaced only after both writes succeed.
			this.passwordConfigBytes = newPasswordConfigBytes;

		} else {
			throw new InvalidArgumentException(
					"mFromPageAddress is Ivalid , acceptable values are from 00h to FFh");
		}

	}

	/**
	 * Sends the READ_VCSL command and returns the first response byte.
	 *
	 * @param IID
	 *            , Identifier of the service, 16 bytes
	 * @param PCDCAPS
	 *            , the PCD capabilities, 4 bytes
	 */
	@Override
	public byte readVCSL(byte[] IID, byte[] PCDCAPS) {
		byte response;
		customModules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG, "Ultralight EV1",
						"readVCSL PARAMETERSIID: "
								+ CustomModules.getUtility().dumpBytes(IID)
								+ "PCDCAPS: "
								+ CustomModules.getUtility().dumpBytes(PCDCAPS));
		// READ_VCSL (0x4B) carries the 16-byte IID followed by the 4-byte PCDCAPS. Only the first
		// reply byte is returned.
		if (IID.length == 16 && PCDCAPS.length == 4) {
			byte[] data = customModules.getTransceive().apduExchange(
					CustomModules.getUtility().append((byte) 75,
							new byte[][] { IID, PCDCAPS }));
			response = data[0];
		} else {
			throw new IllegalArgumentException(
					"The PCDCAPS or IID length is wrong");
		}
		return response;
	}

	/**
	 * Reads the signature of the tag, used for the originality check.
	 *
	 */
	@Override
	public byte[] readSignature() {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"Ultralight EV1", "READ SIGNATURE");
		byte[] readSignaureBytes = customModules.getTransceive().apduExchange(
				CustomModules.getUtility().append((byte) 60, (byte) 0));
		return readSignaureBytes;
	}

	/**
	 * Retrieves the version of the UltralightEV1 Tag.
	 *
	 * @return byte array containing the version information.
	 */
	@Override
	public byte[] getVersion() {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"Ultralight EV1", "GET VERSION");
		byte[] readVersionBytes = customModules.getTransceive().apduExchange(
				new byte[] { '`' });
		return readVersionBytes;
	}

	/**
	 * Reads data from Multiple pages
	 *
	 * @param firstPage
	 *            first page address.
	 * @param lastPage
	 *            last page address.
	 * @return byte array containing the data bytes.
	 */
	@Override
	public byte[] fastRead(int firstPage, int lastPage) {
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG, "Ultralight EV1",
				"fastRead PARAMETERSstartPage: " + firstPage
						+ "endPage: " + lastPage);
		// Both ends are checked only on their own. Order and range span are left to the card.
		if (isValidReadPage(firstPage) && isValidReadPage(lastPage)) {
			byte[] readMultiPageBytes = customModules.getTransceive()
					.apduExchange(
							new byte[] { ':', (byte) firstPage, (byte) lastPage });
			return readMultiPageBytes;
		} else {
			throw new IllegalArgumentException("Invalid Page Number");
		}
	}

	/**
	 * Checks whether the tag is original by verifying its signature against
	 * its UID.
	 *
	 * @return boolean returns true when verification is successful
	 */
	@Override
	public boolean doOriginalityCheck() {
		boolean verified = false;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"Ultralight EV1", "doOriginalityCheck...");

		String result;
		try {
			byte[] SIG = readSignature();
			byte[] NUID = getUID();

			IAsymmetricCryptoGram aCrypto = customModules.getCrypto()
					.getECDSASecp128CryptoGram();

			// The key text is rebuilt at run time from encodedData. The starting index, first
			// value and length all come from fixed entries of that table.
			int pointerIndex = 4 + encodedData[12];

			// each key character is the previous one plus the next delta
			int key = 4 * encodedData[9] + 48;
			int finalLength = encodedData[9] * 3 + 66;
			int length = finalLength - 1;
			byte[] keyArray = new byte[finalLength];
			// The last character is stored without reading one more delta, so the index never goes
			// past the needed entries.
			for (int i = 0; i <= length; i++) {
				pointerIndex = pointerIndex + 1;
				keyArray[i] = (byte) key;
				if (i == length) {
					break;
				}
				byte nextKeyData = encodedData[pointerIndex];
				key += nextKeyData;
			}

			// This String constructor uses 0 as the high byte, so each character is the unsigned
			// byte value.
			String keyStr = new String(keyArray, 0).intern();

			boolean signVerfied = aCrypto.verifySignature(keyStr, SIG, NUID);

			if (!signVerfied) {
				result = "Signature can't verified";
			} else {
				if ((flagSeed + 61) % 2 == 0) {
					verified = true;
				}
				result = "signature verified with NXP Public key";
				verified = true;
			}

		} catch (NxpNfcLibException e) {
			result = "Tag does not support Read Signature command";
		}
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG, "Ultralight EV1",
				"doOriginalityCheck RESULT: verified" + result);
		return verified;
	}

	@Override
	public int getTotalMemory() {
		// Asks the card again on every call instead of using cardType. Any reply other than
		// version11 (either subtype) counts as the large variant.
		byte[] version = customModules.getTransceive().apduExchange(
				new byte[] { '`' });
		int totalMemory = 0;
		if (isVersion(version, version11)) {
			totalMemory = 80;
		} else {
			totalMemory = 164;
		}
		return totalMemory;
	}

	@Override
	public int getUserMemory() {
		byte[] version = customModules.getTransceive().apduExchange(
				new byte[] { '`' });
		int userMemory = 0;
		if (isVersion(version, version11)) {
			// 48 = user pages 4 to 15 × 4 bytes; 128 = user pages 4 to 35 × 4 bytes.
			userMemory = 48;
		} else {
			userMemory = 128;
		}
		return userMemory;
	}

	/**
	 * Make the card to Read Only state
	 *
	 */
	@Override
	public void makeCardReadOnly() {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"Ultralight EV1", "Making Card Read Only :");
		// Uses the cached static lock bytes if present, so a lock set by other means since the
		// last read is not seen.
		if (lockBytes == null) {
			lockBytes = readPage(lockPageStart);
		}

		byte[] newLockBytes = Arrays
				.copyOfRange(lockBytes, 0, lockBytes.length);
		// Sets bits 3 to 7 of byte 2 and all of byte 3 in page 2. The lower three bits of byte 2
		// are left as they were.
		newLockBytes[2] = (byte) (newLockBytes[2] | 0xf8);
		newLockBytes[3] = (byte) (newLockBytes[3] | 0xff);

		writeConfig(lockPageStart, Arrays.copyOfRange(newLockBytes, 0, 4));
		lockBytes = newLockBytes;

		if (cardType == CardType.UltralightEV1_21) {

			if (dynamicLockBytes == null) {
				dynamicLockBytes = readPage(secondLockPage);
			}

			byte[] newDynamicLockBytes = Arrays.copyOfRange(dynamicLockBytes, 0,
					dynamicLockBytes.length);
			newDynamicLockBytes[0] = (byte) (newDynamicLockBytes[0] | 0xff);
			newDynamicLockBytes[1] = (byte) (newDynamicLockBytes[1] | 0xf3);

			// A failed write to the dynamic lock page is logged and thrown again. The static locks
			// above are already written by then, and the cache keeps its old value.
			try {
				writeConfig(secondLockPage,
						Arrays.copyOfRange(newDynamicLockBytes, 0, 4));
				dynamicLockBytes = newDynamicLockBytes;
			} catch (NxpNfcLibException nlibException) {
				customModules.getLogger().log(ILogger.LogLevel.ERROR, "Ultralight EV1", nlibException.getMessage(), nlibException);
				throw nlibException;
			}
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"Ultralight EV1", "write RESULT: SUCCESS true");
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"Ultralight EV1", "lockPage RESULTSUCCESS");
	}

	/**
	 * Compares a GET_VERSION reply with a stored version, leaving out byte 3: 01h for the 17 pF
	 * (MF0ULx1) and 02h for the 50 pF "H" (MF0ULHx1) types.
	 */
	static boolean isVersion(byte[] reply, byte[] version) {
		if (reply == null || reply.length != version.length) {
			return false;
		}
		byte[] masked = Arrays.copyOf(reply, reply.length);
		masked[3] = version[3];
		return Arrays.equals(masked, version);
	}

	public static byte[] getUltralightEV1Version_11() {
		return version11;
	}

	public static byte[] getUltralightEV1Version_21() {
		return version21;
	}

	/**
	 * Locks the blocking bits of the static, dynamic and configuration pages
	 *
	 */
	@Override
	public void disableLockingAndConfiguration() {

		// Run in this order: static and CC, then dynamic, then configuration. Locking the
		// configuration last lets the earlier writes still reach their pages.
		lockBlockingOfAllStaticPagesAndCCPage();
		lockBlockingOfAllDynamicPages();
		lockTheConfiguration();

	}

	/**
	 * This lock the blocking of all dynamic pages
	 *
	 */
	@Override
	public void lockBlockingOfAllDynamicPages() {

		if (cardType == CardType.UltralightEV1_21) {
			// Always reads page 36 fresh and does not update dynamicLockBytes.
			byte[] dynamicPageBytes = readPage(secondLockPage);
			byte[] newDynamicLockBytes = Arrays.copyOfRange(dynamicPageBytes, 0,
					dynamicPageBytes.length);
			// Sets all five block-lock bits (0x1F) in byte 2 of page 36, covering pages 16 to 35.
			newDynamicLockBytes[2] = (byte) (newDynamicLockBytes[2] | 0x1f);

			writeConfig(secondLockPage,
					Arrays.copyOfRange(newDynamicLockBytes, 0, 4));
		}
	}

	/**
	 * This lock the configuration pages of the tag
	 *
	 */
	@Override
	public void lockTheConfiguration() {

		byte[] passwordConfigBytes = readPage(this.passwordConfigPage + 1);
		byte[] newPasswordConfigBytes = Arrays.copyOfRange(passwordConfigBytes,
				0, passwordConfigBytes.length);
		// Sets bit 6 of the first byte of the second configuration page. The cached
		// passwordConfigBytes is not updated.
		newPasswordConfigBytes[0] |= 0x40;
		writeConfig((byte) (passwordConfigPage + 1),
				Arrays.copyOfRange(newPasswordConfigBytes, 0, 4));

	}
}
