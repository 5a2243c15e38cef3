/*
 * Adapts a MIFARE Classic EV1 card from the card library to the block and sector operations
 * BaseNfcTagClassicEV1 calls. Each override forwards to the library's card object. Sector writes
 * and stream reads walk the block numbers that classicSectors1k lists for the sector, 16 bytes per
 * block.
 */
package com.syvidex.nuentry.nfc;

import com.ralvelor.nfclib.classic.IMFClassicEV1;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class NfcTagClassicEV1 extends BaseNfcTagClassicEV1 {
    protected IMFClassicEV1 mifareClassicEv1 = null;

    public NfcTagClassicEV1(IMFClassicEV1 tag, String companyKey) {
        super(companyKey);
        this.mifareClassicEv1 = tag;
    }

    @Override
    public void connect() {
        // Connects only when the link is not already open, so calling connect again does not
        // reconnect.
        if (!mifareClassicEv1.getReader().isConnected()) {
            mifareClassicEv1.getReader().connect();
        }
    }

    @Override
    protected byte[] getUID() {
        return mifareClassicEv1.getUID();
    }

    @Override
    public void close() {
        mifareClassicEv1.getReader().close();
    }

    @Override
    protected void authenticateSectorWithKeyA(int sectorIndex, byte[] defaultKey) {
        mifareClassicEv1.authenticateSectorWithKeyA(sectorIndex, defaultKey);
    }

    @Override
    protected void writeBlock(int blockIndex, byte[] buffer) {
        mifareClassicEv1.writeBlock(blockIndex, buffer);
    }

    @Override
    protected void writeSectorToStream(int sectorIndex, ByteArrayOutputStream sectorStream) throws Exception {
        // Appends the listed blocks in order, so the stream grows by 16 bytes per listed block.
        for (int blockNumber = 0; blockNumber < classicSectors1k.get(sectorIndex).size(); blockNumber++) {
            byte[] content = mifareClassicEv1.readBlock(classicSectors1k.get(sectorIndex).get(blockNumber));
            sectorStream.write(content);
        }
    }

    /**
     * Block k of the sector receives bytes 16k to 16k+15 of data, so three listed blocks take
     * bytes 0–47. Bytes past the end of data are written as zeros, as long as each block's start
     * lies within data.
     */
    @Override
    protected void writeSector(int sector, byte[] data) {
        int byteCounter = 0;
        for (int block = 0; block < classicSectors1k.get(sector).size(); block++) {
            mifareClassicEv1.writeBlock(classicSectors1k.get(sector).get(block), Arrays.copyOfRange(data, byteCounter, byteCounter + 16));
            byteCounter += 16;
        }
    }

    /**
     * Reads blocks sectorIndex*4 to sectorIndex*4+2, so sector 2 gives blocks 8, 9 and 10, 48
     * bytes in all. Library errors are rethrown as RuntimeException.
     */
    @Override
    protected byte[] readSector(int sectorIndex) {
        ByteArrayOutputStream sectorStream = new ByteArrayOutputStream();
        for (int blockNumber = 0; blockNumber < 3; blockNumber++) {
            try {
                sectorStream.write(mifareClassicEv1.readBlock(sectorIndex * 4 + blockNumber));
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        return sectorStream.toByteArray();
    }

    @Override
    protected byte[] readBlock(int blockNumber) {
        return mifareClassicEv1.readBlock(blockNumber);
    }
}
