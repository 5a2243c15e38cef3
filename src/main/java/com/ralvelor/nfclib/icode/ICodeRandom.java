package com.ralvelor.nfclib.icode;

/**
 * Base for the ICODE command interfaces; it adds only the random-number request.
 */
interface ICodeRandom extends IICode{
    /**
     * Get random number from the selected tag.
     */
    byte[] getRandomNumber();

}
