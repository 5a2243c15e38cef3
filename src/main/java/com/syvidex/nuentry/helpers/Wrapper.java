/*
 * Holds one mutable reference that any holder of the Wrapper can read or replace; the initial
 * value may be null.
 */
package com.syvidex.nuentry.helpers;

/**
 * A mutable box, so a method can hand a value back besides its return value.
 */
public class Wrapper<T> {

    private T object;

    public Wrapper(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
