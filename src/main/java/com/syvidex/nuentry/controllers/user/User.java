/*
 * Holds the signed-in user as Gson reads it from the login answer, plus the server fields the app
 * sets. isPasswordCorrect checks a password offline against the stored salt and hash. The company
 * fields have setters, so they can be replaced after sign-in.
 */
package com.syvidex.nuentry.controllers.user;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The signed-in user as the login call returns it. It is stored as JSON per login and server, so
 * server and serverIdentifier, which the app sets, are kept with it.
 */
public class User {

    private String id;
    private String name;
    private String login;
    /**
     * Sent as the Session-Token header of every company call
     */
    private String token;
    private String companyId;
    private String companyName;
    private String nfcKey;
    /**
     * Lets a stored user sign in without a connection: passwordHash is the lowercase hex SHA-256
     * of passwordSalt followed by the password.
     */
    private String passwordSalt;
    private String passwordHash;
    /**
     * API base URL of the server the user signed in to
     */
    private String server;
    private String serverIdentifier;

    /**
     * False when the login answer carried no salt or hash, so such a user can only sign in online.
     */
    public boolean isPasswordCorrect(String password) {
        if (password == null || passwordSalt == null || passwordHash == null) {
            return false;
        }
        // The salt is prepended to the password before hashing: salt "ab" and password "pw" hash
        // the string "abpw". The comparison ignores case, so an uppercase hex hash also matches.
        return DigestUtils.sha256Hex(passwordSalt + password).equalsIgnoreCase(passwordHash);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogin() {
        return login;
    }

    public String getToken() {
        return token;
    }

    public String getCompanyId() {
        return companyId;
    }

    /**
     * Company id, name and NFC key are the only fields of the login answer that can change after
     * it is read.
     */
    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getNfcKey() {
        return nfcKey;
    }

    public void setNfcKey(String nfcKey) {
        this.nfcKey = nfcKey;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getServerIdentifier() {
        return serverIdentifier;
    }

    public void setServerIdentifier(String serverIdentifier) {
        this.serverIdentifier = serverIdentifier;
    }
}
