/*
 * Common MIFARE Plus members. The nested enums name the variants, security levels and command
 * sets, and CardDetails is a public mutable holder whose fields stay at Java defaults until they
 * are set.
 */
package com.ralvelor.nfclib.plus;

/**
 * Members common to all MIFARE Plus cards.
 */
public interface IPlus {

	/**
	 * Product variants, told apart by the historical bytes.
	 */
	public enum SubType { PLUS_X, PLUS_S, PLUS_SE, UNKNOWN };

	/**
	 * Security levels a card reports.
	 */
	public enum SecurityLevel { SL0, SL3 };

	/**
	 * Command sets of the EV1 cards: ISO 7816-4 wrapped or native.
	 */
	public enum CommandSet { ISO, Native };

	/**
	 * Details of the card as collected by {@link IPlus#getCardDetails()}.
	 */
	public class CardDetails {
		public int vendorID;
		public String cardName;
		public String deliveryType;
		public byte[] uid;
		public byte[] atqa;
		public short sak;
		public int maxTranscieveLength;
		public byte[] historicalBytes;
		public int totalMemory;
		/**
		 * Held as text, not as the SecurityLevel enum declared above.
		 */
		public String securityLevel;
	}

	CardDetails getCardDetails();
}
