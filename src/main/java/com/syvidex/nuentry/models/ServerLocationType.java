package com.syvidex.nuentry.models;

/**
 * Locations a server entry can have.
 */
public enum ServerLocationType {
    GB,
    ZA,
    /**
     * The only type whose url may be changed after creation.
     */
    LS // local server
}
