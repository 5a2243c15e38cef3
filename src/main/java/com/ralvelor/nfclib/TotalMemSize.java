/*
 * Each constant carries its byte count, a power of two from 256 (2^8) to 8192 (2^13).
 */
package com.ralvelor.nfclib;

/**
 * Total memory sizes of the cards, with their size in bytes.
 */
public enum TotalMemSize {
    TwoFiftySix(256),
    FiveTwelveByte(512),
    OneK(1024),
    TwoK(2048),
    FourK(4096),
    EightK(8192);

    private final int memorySizeInBytes;

    TotalMemSize(int memorySizeInBytes) {
        this.memorySizeInBytes = memorySizeInBytes;
    }

    /**
     * @return the memory size in bytes
     */
    public int getMemorySizeInBytes() {
        return memorySizeInBytes;
    }
}
