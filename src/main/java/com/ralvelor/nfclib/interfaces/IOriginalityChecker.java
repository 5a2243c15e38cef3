/*
 * A single method that answers the card's originality check with true or false.
 */
package com.ralvelor.nfclib.interfaces;

/**
 * A card whose originality can be verified.
 */
public interface IOriginalityChecker {

    boolean doOriginalityCheck();
}
