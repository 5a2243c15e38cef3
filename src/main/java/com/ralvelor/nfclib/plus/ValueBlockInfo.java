package com.ralvelor.nfclib.plus;

/**
 * The Class ValueBlockInfo.
 * 
 */
public class ValueBlockInfo {
	
	/** The base value of the value node. */
	private int dataValue;
	
	/** The destination block no. */
	private int destBlockNo;
	
	/**
	 * Instantiates a new value block info. Empty data is created.
	 */
	public ValueBlockInfo() {
	}
	
	/**
	 * Instantiates a new value block info with the given values.
	 *
	 * @param data the value node's base value
	 * @param address the destination block no
	 */
	public ValueBlockInfo(int data, int address) {
		// No range check: any int is accepted for both the value and the block number.
		dataValue = data;
		destBlockNo = address;
	}
	
	/**
	 * Gets the destination block no.
	 *
	 * @return the destination block no
	 */
	public int getDestBlockNo() {
		return destBlockNo;
	}
	
	/**
	 * Gets the data value.
	 *
	 * @return the data value
	 */
	public int getDataValue() {
		return dataValue;
	}	
}
