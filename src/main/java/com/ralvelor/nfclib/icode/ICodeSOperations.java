package com.ralvelor.nfclib.icode;

/**
 * S-family commands: on top of the L family, these add the read and write password types.
 */
interface ICodeSOperations extends ICodeLOperations {

    /**
     * Sets Password for Read operations
     *
     * @param password
     *            New password to be configured for read operations
     */
    void setPasswordRead (byte []password);

    /**
     * Sets Password for Write operations
     *
     * @param password
     *            New password to be configured for write operations
     */
    void setPasswordWrite (byte []password);

}
