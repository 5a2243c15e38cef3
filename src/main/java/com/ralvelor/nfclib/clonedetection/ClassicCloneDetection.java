/*
 * Flags a MIFARE Classic card as a clone by masking its 16 access-condition bytes and looking up
 * the result in a table of known byte patterns. The static block registers every pattern under a
 * vendor label in vendorByPattern and fills patternMasks with five masks in a fixed order.
 * detectCloneCard tries the masks in that order and ANDs the input with each one. It then scans
 * the table for a pattern with the same contents, and the first hit logs the vendor and returns
 * true. checkNxpCard is a separate test that looks only at the first byte.
 */
package com.ralvelor.nfclib.clonedetection;

import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class ClassicCloneDetection {

	/**
	 * Sixteen-byte patterns that the masked input is compared against by content; the static block
	 * registers each one under a vendor label.
	 */
	private static final byte[] fudanKeyA = new byte[] { 0x1C, 0x40, 0x04, 0x6A, 0x43, 0x0A, 0x60, 0x11, 0x14, 0x2B,
			0x7C, 0x57, 0x11, 0x65, 0x1A, 0x49 };
	private static final byte[] fudanKeyB = new byte[] { 0x76, 0x6C, 0x15, 0x65, 0x34, 0x7D, 0x26, 0x34, 0x2A, 0x5F,
			0x19, 0x44, 0x18, 0x4A, 0x2B, 0x3C };
	private static final byte[] fudanKeyC = new byte[] { 0x3E, 0x64, 0x1C, 0x63, 0x0B, 0x09, 0x72, 0x76, 0x2D, 0x05,
			0x7F, 0x32, 0x0C, 0x53, 0x5D, 0x24 };
	private static final byte[] fudanKeyD = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, 0x01, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x1D };

	private static final byte[] tks50KeyA = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x88, 0x04, 0x00,
			(byte) 0x85, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final byte[] tks50KeyB = new byte[] { 0x49, 0x75, 0x74, 0x74, 0x75, (byte) 0xEF, 0x65, 0x79,
			(byte) 0x9B, 0x11, (byte) 0x81, 0x21, (byte) 0xD2, (byte) 0x91, 0x46, (byte) 0xA9 };

	private static final byte[] huaHongKeyA = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x88, 0x04, 0x00,
			(byte) 0x85, 0x00, 0x00, 0x00, 0x04, 0x13, 0x45, 0x01 };
	private static final byte[] huaHongKeyB = new byte[] { 0x6A, 0x70, 0x49, 0x7B, 0x6F, 0x4C, 0x57, 0x23,
			(byte) 0xD5, 0x73, (byte) 0xBE, (byte) 0xB7, (byte) 0xBE, (byte) 0x84, (byte) 0xB7, (byte) 0x96 };

	private static final byte[] giantecKeyA = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x18, 0x02, 0x00,
			(byte) 0x8F, 0x56, 0x70, 0x1A, 0x56, 0x70, 0x1A, 0x01 };
	private static final byte[] giantecKeyB = new byte[] { 0x6C, 0x09, 0x68, 0x4A, 0x0A, 0x3E, 0x20, 0x23, 0x43, 0x38,
			0x0D, 0x6A, 0x5C, 0x01, 0x00, 0x1A };
	private static final byte[] giantecKeyC = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, 0x69, 0x73,
			0x73, 0x69, 0x35, 0x36, 0x35, 0x30 };

	private static final byte[] quanrayKeyA = new byte[] { 0x40, 0x06, 0x28, 0x57, 0x68, 0x0D, 0x12, 0x2E,
			(byte) 0xB3, (byte) 0x8D, (byte) 0x8D, 0x65, 0x2A, (byte) 0xF9, 0x06, (byte) 0x90 };
	private static final byte[] quanrayKeyB = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, (byte) 0x90, 0x00, 0x00 };
	private static final byte[] quanrayKeyC = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x30, 0x00, 0x00,
			(byte) 0xD3, 0x48, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final byte[] quanrayKeyD = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x10, 0x01, 0x00, 0x4F, 0x48,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	private static final byte[] unknownKeyA = new byte[] { 0x24, 0x13, 0x00, 0x1B, 0x60, 0x0F, 0x42, 0x74, 0x63, 0x7B,
			0x74, 0x09, 0x43, 0x4E, 0x73, 0x49 };
	private static final byte[] unknownKeyB = new byte[] { 0x3D, 0x66, 0x30, 0x0E, 0x22, (byte) 0xDB, 0x30,
			(byte) 0xA3, (byte) 0xCE, 0x63, 0x6C, 0x2E, (byte) 0x82, 0x21, 0x42, 0x16 };
	private static final byte[] unknownKeyC = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, 0x23, 0x56,
			0x00, 0x00, 0x00, 0x11, (byte) 0xFF, (byte) 0xFF };
	private static final byte[] unknownKeyD = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x48,
			0x00, 0x00, (byte) 0xE1, 0x10, 0x12, 0x00 };
	private static final byte[] unknownKeyE = new byte[] { 0x2A, 0x58, 0x55, 0x54, 0x7A, (byte) 0xD3, (byte) 0x9B,
			0x24, 0x7B, 0x47, 0x61, 0x34, 0x48, 0x67, 0x27, (byte) 0xB1 };
	private static final byte[] unknownKeyF = new byte[] { 0x74, 0x02, 0x56, 0x57, 0x72, 0x00, 0x38, 0x7A,
			(byte) 0xD2, 0x6F, (byte) 0xF4, 0x7C, 0x53, 0x06, 0x23, 0x40 };
	private static final byte[] unknownKeyG = new byte[] { 0x76, 0x16, 0x10, 0x7A, 0x46, (byte) 0xA5, 0x2E, 0x2E,
			0x7E, (byte) 0x98, 0x76, 0x0A, 0x7E, (byte) 0x84, (byte) 0xD5, (byte) 0x9F };
	private static final byte[] unknownKeyH = new byte[] { 0x72, 0x42, 0x01, 0x0C, 0x7E, 0x65, 0x19, 0x68,
			(byte) 0x96, 0x7D, 0x65, 0x15, 0x0F, 0x11, 0x3D, 0x13 };

	/**
	 * Masks ANDed with the access conditions before lookup. All five clear bytes 0 to 4 and differ
	 * in which of bytes 5 to 15 they keep; cardMaskB, for example, keeps bytes 5 to 8 and byte 15
	 * only.
	 */
	private static final byte[] cardMaskA = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF };
	private static final byte[] cardMaskB = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF };
	private static final byte[] cardMaskC = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	private static final byte[] cardMaskD = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF,
			0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	private static final byte[] cardMaskE = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			0x00 };

	/**
	 * This raw HashMap is keyed by byte[], and arrays use identity hashCode and equals. A get with
	 * a freshly built array therefore never finds an entry, which is why detectCloneCard scans
	 * keySet and compares contents with Arrays.equals.
	 */
	private static HashMap vendorByPattern = new HashMap();
	private static ArrayList<byte[]> patternMasks = new ArrayList<byte[]>();

	static {
		// ----Fudan----
		vendorByPattern.put(fudanKeyA, "Fudan");
		vendorByPattern.put(fudanKeyB, "Fudan");
		vendorByPattern.put(fudanKeyC, "Fudan");
		vendorByPattern.put(fudanKeyD, "Fudan");

		// ----TKS50----
		vendorByPattern.put(tks50KeyA, "TKS50");
		vendorByPattern.put(tks50KeyB, "TKS50");

		// ----HuaHong----
		vendorByPattern.put(huaHongKeyA, "HuaHong");
		vendorByPattern.put(huaHongKeyB, "HuaHong");

		// ----Giantec----
		vendorByPattern.put(giantecKeyA, "Giantec");
		vendorByPattern.put(giantecKeyB, "Giantec");
		vendorByPattern.put(giantecKeyC, "Giantec");

		// ----Quanray Electronics Co----
		vendorByPattern.put(quanrayKeyA, "Quanray Electronics");
		vendorByPattern.put(quanrayKeyB, "Quanray Electronics");
		vendorByPattern.put(quanrayKeyC, "Quanray Electronics");
		vendorByPattern.put(quanrayKeyD, "Quanray Electronics");

		vendorByPattern.put(unknownKeyA, "Unknown");
		vendorByPattern.put(unknownKeyB, "Unknown");
		vendorByPattern.put(unknownKeyC, "Unknown");
		vendorByPattern.put(unknownKeyD, "Unknown");
		vendorByPattern.put(unknownKeyE, "Unknown");
		vendorByPattern.put(unknownKeyF, "Unknown");
		vendorByPattern.put(unknownKeyG, "Unknown");
		vendorByPattern.put(unknownKeyH, "Unknown");

		// The add order fixes the order in which detectCloneCard tries the masks.
		patternMasks.add(cardMaskA);
		patternMasks.add(cardMaskB);
		patternMasks.add(cardMaskC);
		patternMasks.add(cardMaskD);
		patternMasks.add(cardMaskE);
	}

	/*
	 * Algorithm:
	 * 1. get the unique pattern for each clone card and its vendor
	 * 2. mask each accessConditions to find if it matches with the access
	 * conditions of each clone card
	 */
	public static boolean detectCloneCard(byte[] accessConditions) throws CloneDetectedException {

		// Any exception in the loop is caught below and reported as a clone. This includes a null
		// input, or one shorter than 16 bytes that the mask loop indexes past.
		try {
			for (byte[] mask : patternMasks) {
				// A fresh 16-byte buffer is used for each mask. The mask length bounds the loop,
				// so accessConditions must hold at least 16 bytes, and bytes past index 15 are
				// ignored.
				byte[] maskedAccessCondition = new byte[16];
				for (int i = 0; i < mask.length; i++) {
					maskedAccessCondition[i] = (byte) (mask[i] & accessConditions[i]);
				}

				// The empty string marks a miss; every registered label is non-empty, so isEmpty
				// below separates hit from miss.
				String vendor = "";
				Iterator itr1 = vendorByPattern.keySet().iterator();
				while (itr1.hasNext()) {
					byte[] cardData = (byte[]) itr1.next();
					// Example: if bytes 5 to 15 of the input equal those of tks50KeyA, cardMaskA
					// yields an array equal to tks50KeyA whatever bytes 0 to 4 hold, so vendor
					// becomes "TKS50". The get works because cardData is the very key object taken
					// from keySet.
					if (Arrays.equals(maskedAccessCondition, cardData)) {
						vendor = (String) vendorByPattern.get(cardData);
						break;
					}
				}

				// Returns on the first mask that yields a registered pattern; later masks are not
				// tried.
				if (!vendor.isEmpty()) {

					NxpLogUtils.d("Clone", vendor);
					return true;
				}

			}
		} catch (Exception e) {

			// A failure counts as detection: the method returns true instead of propagating the
			// exception.
			e.printStackTrace();
			return true;
		}
		// Reached only when no mask produced a registered pattern.
		return false;

	}

	/**
	 * Returns true when the first byte differs from 0x04 and false when it equals it; a null or
	 * empty array throws instead of returning.
	 */
	public static boolean checkNxpCard(byte[] accessConditions)throws CloneDetectedException{

		if(accessConditions[0] != 0x04)
			return true;
		else
			return  false;
	}
}
