/*
 * Lists every card family and variant the library can name, each tied to a fixed display string.
 * Code that tells cards apart should compare the constants, while the string is for showing to
 * users. The display strings differ from one constant to the next.
 */
package com.ralvelor.nfclib;

/**
 * The card types the library can detect. Each type carries the product name returned by
 * {@link #getTagName()}.
 */
public enum CardType {

    /**
     * The only constant not tied to a product family; its display name is a generic label.
     */
    UnknownCard("Unknown Card"),
    DESFireEV1("MIFARE DESFire EV1"),
    DESFireEV2("MIFARE DESFire EV2"),
    PlusSL0("MIFARE Plus SL0"),
    PlusSL1("MIFARE Plus SL1"),
    PlusSL3("MIFARE Plus SL3"),
    PlusEV1SL0("MIFARE Plus EV1 SL0"),
    PlusEV1SL1("MIFARE Plus EV1 SL1"),
    PlusEV1SL3("MIFARE Plus EV1 SL3"),
    Ultralight("MIFARE Ultralight"),
    UltralightC("MIFARE Ultralight C"),
    UltralightEV1_11("MIFARE Ultralight EV1 MF0UL11"),
    UltralightEV1_21("MIFARE Ultralight EV1 MF0UL21"),
    UltralightNano_40("MIFARE Ultralight Nano 40"),
    UltralightNano_48("MIFARE Ultralight Nano 48"),
    NTag203X("NTAG203"),
    NTag210("NTAG210"),
    NTag210u("NTAG210u"),
    NTag212("NTAG212"),
    NTag213("NTAG213"),
    NTag215("NTAG215"),
    NTag216("NTAG216"),
    NTag213F("NTAG213F"),
    NTag216F("NTAG216F"),
    NTagI2C1K("NTAG I2C 1K"),
    NTagI2C2K("NTAG I2C 2K"),
    NTagI2CPlus1K("NTAG I2C plus 1K"),
    NTagI2CPlus2K("NTAG I2C plus 2K"),
    MIFAREClassic("MIFARE Classic"),
    MIFAREClassicEV1("MIFARE Classic EV1"),
    ICodeSLI("ICODE SLI"),
    ICodeSLIS("ICODE SLI-S"),
    ICodeSLIL("ICODE SLI-L"),
    ICodeSLIX("ICODE SLIX"),
    ICodeSLIXS("ICODE SLIX-S"),
    ICodeSLIXL("ICODE SLIX-L"),
    ICodeSLIX2("ICODE SLIX2"),
    ICodeDNA("ICODE DNA");

    /**
     * Set once at construction and never changed.
     */
    private final String tagName;

    CardType(String tagName) {
        this.tagName = tagName;
    }

    /**
     * @return the product name of this card type
     */
    public String getTagName() {
        return tagName;
    }
}
