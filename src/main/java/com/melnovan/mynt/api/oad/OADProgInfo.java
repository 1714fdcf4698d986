package com.melnovan.mynt.api.oad;

/**
 * Counters for one transfer. Package-private fields so the updaters in this package set them
 * directly.
 */
public class OADProgInfo {
    
    int iBlocks = 0; // total number of blocks programmed
    int iBytes = 0; // total number of bytes programmed
    int nBlocks = 0; // total number of blocks to program
    int nBytes = 0; // total number of bytes to program

    public int iBlocks() {
        return iBlocks;
    }

    public int iBytes() {
        return iBytes;
    }

    public int nBlocks() {
        return nBlocks;
    }

    public int nBytes() {
        return nBytes;
    }

}
