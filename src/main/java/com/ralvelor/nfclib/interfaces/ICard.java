/*
 * Identity and memory queries that every card object answers, whatever its technology.
 */
package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.CardType;

/**
 * The members every card object offers.
 */
public interface ICard {

    CardType getType();

    byte[] getUID();

    int getTotalMemory();

    boolean isNXP();

    byte[] getManufacturerUID();

    String getDeliveryType();
}
