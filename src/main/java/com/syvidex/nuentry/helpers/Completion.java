/*
 * Single-method callback that receives one result value of type T.
 */
package com.syvidex.nuentry.helpers;

public interface Completion<T> {

    void run(T object);

}
