// Replacement for the printer SDK's ConnectionException (com.zebra.sdk.comm, not served by a
// registry): written from the app's callers.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
