/*
 * Possible sign-in outcomes, separating wrong credentials online from offline.
 */
package com.syvidex.nuentry.controllers.login;

public enum LoginResultEnum {
    SUCCESS,
    WRONG_CREDENTIALS_CONNECTED,
    WRONG_CREDENTIALS_OFFLINE,
    NO_CONNECTION,
    UNEXPECTED_ERROR,
}
