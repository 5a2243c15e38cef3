/*
 * Hands out DESFire EV1 and EV2 card interfaces and probes which of the two a card is. Each entry
 * point checks LicenseManager and throws NxpNfcLibException when the license or module is not
 * allowed. Both probe methods go through readVersion, which builds a fresh interface for the
 * requested type and asks for the version. If the answer is short, it reconnects the reader and
 * retries with the ISO command set before the caller inspects bytes 1 and 3.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

public class DESFireFactory
{
	private static DESFireFactory instance = null;

	DESFireFactory()
	{
	}

	public static DESFireFactory getInstance()
	{

		if (!LicenseManager.isLicenseValid())
			throw new NxpNfcLibException(
					"Access for DESFire Factory is not allowed.");
		if (instance == null) {
			instance = new DESFireFactory();
		}
		return instance;
	}

	public IDESFireEV1 getDESFire(CustomModules custModules)
	{
		// Null modules return null before the license check runs, so no exception is thrown in
		// that case.
		if(custModules == null)
			return null;
		
		if (!LicenseManager.isDESFireEV1Allowed())
			throw new NxpNfcLibException(
					"DESFire EV1 module is not allowed.");
		return new DESFireEV1Impl(custModules);
	}

	public IDESFireEV2 getDESFireEV2(CustomModules custModules)
	{
		if(custModules == null)
			return null;
		if (!LicenseManager.isDESFireEV2Allowed())
			throw new NxpNfcLibException(
					"DESFire EV2 module is not allowed.");
		return new DesfireEv2Session(custModules);
	}

	public boolean isCardDESFireEV1(CustomModules custModules)
	{
		boolean retVal = true;
		int hwMajorVer = 0, hwMinorVer = 0;
		byte[] respBytes = readVersion(custModules,CardType.DESFireEV1);
		// EV1 needs both byte 3 and byte 1 equal to 0x01; a response with byte 3 = 0x12 returns
		// false, as does any response of 3 or fewer bytes.
		if (respBytes.length > 3) {
			hwMajorVer = (int) respBytes[3];
			if (hwMajorVer != 0x01)
				retVal = false;
			hwMinorVer = (int) respBytes[1];
			if (hwMinorVer != 0x01)
				retVal = false;
		} else
			retVal = false;

		return retVal;
	}

	public boolean isCardDESFireEV2(CustomModules custModules)
	{
		boolean retVal = false;
		int hwMajorVer = 0;
		byte[] respBytes = readVersion(custModules,CardType.DESFireEV2);
		if (respBytes.length > 3) {
			hwMajorVer = (int) respBytes[3];
			// Only 0x12 at byte 3 counts as EV2; shorter responses or any other value leave the
			// result false.
			switch (hwMajorVer)
			{
			case 0x12:
				retVal = true;
				break;
			}
		}

		return retVal;
	}

	private static byte[] readVersion(CustomModules customModules, CardType cardType)
	{
		// Starts empty so an unknown card type or a failed exchange returns zero bytes, which both
		// callers treat as no match.
		byte[] respBytes = new byte[0];
		IDESFireEV1 intf = null;
		if (cardType == CardType.DESFireEV1) {
			if (!LicenseManager.isDESFireEV1Allowed())
				throw new NxpNfcLibException(
						"DESFire EV1 module is not allowed.");
			intf = new DESFireEV1Impl(customModules);
		} else if (cardType == CardType.DESFireEV2) {
			if (!LicenseManager.isDESFireEV2Allowed())
				throw new NxpNfcLibException(
						"DESFire EV2 module is not allowed.");
			intf = new DesfireEv2Session(customModules);
		}

		try {
			if(intf != null) {
				respBytes = intf.getVersion();
				// Fewer than 3 bytes triggers an ISO retry here; a 3-byte answer is retried only
				// by the later check. Exceptions are logged at DEBUG and swallowed.
				if (respBytes.length < 3) {
					customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
							"Trying with command set ISO");
					// The reader is closed and reconnected before switching the command set and
					// resending the version request.
					intf.getReader().close();
					intf.getReader().connect();
					intf.setCommandSet(IDESFireEV1.CommandSet.ISO);
					respBytes = intf.getVersion();
				}
			}
		} catch (Exception e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "", e.getMessage(), e);
		}

		if (respBytes.length <= 3) {

			// Retry the version request with the ISO command set.
			try {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
						"Trying with CommandSet ISO.");

				if(intf != null) {
					intf.getReader().close();
					intf.getReader().connect();
					intf.setCommandSet(IDESFireEV1.CommandSet.ISO);
					respBytes = intf.getVersion();
				}
			} catch (Exception e) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "",
						e.getMessage(), e);
			}

		}
		return respBytes;
	}
}
