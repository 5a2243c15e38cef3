package com.ralvelor.nfclib.interfaces;

/**
 * A key handed to a cipher engine. The engines know the concrete type.
 */
public interface IKeyData {
}
