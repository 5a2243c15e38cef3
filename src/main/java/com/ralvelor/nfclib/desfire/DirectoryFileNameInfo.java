package com.ralvelor.nfclib.desfire;

/**
 * Holds the AID, FID and DF name of one application; the name array is stored and returned without
 * copying.
 */
public class DirectoryFileNameInfo {

	private final int aid;
	private final int fid;
	private final byte[] dfName;

	/**
	 * Can be used to store the AID, FID and DF name.
	 */
	public DirectoryFileNameInfo(int aid, int fid, byte[] dfName) {
		this.aid = aid;
		this.fid = fid;
		this.dfName = dfName;
	}

	public final int getAID() {
		return this.aid;
	}

	public final int getFID() {
		return this.fid;
	}

	/**
	 * Decodes with the platform default charset, so non-ASCII name bytes may come out differently
	 * on different platforms.
	 */
	public final String getDFNameAsString() {
		return new String(this.dfName);
	}

	public final byte[] getDFNameAsByteArray() {
		return this.dfName;
	}

}
