/*
 * Carries one JCE Key between the cipher engines and their callers as an IKeyData; the key is null
 * until setKey is called.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IKeyData;

import java.security.Key;

/**
 * Holds a JCE key for the cipher engines of this package.
 */
public class KeyData implements IKeyData {

    private Key key = null;

    public KeyData() {
        super();
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public Key getKey() {
        return key;
    }
}
