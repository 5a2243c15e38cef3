/*
 * Declares a generic single-method hook that yields a value of type T on request.
 */
package com.syvidex.nuentry.controllers;

public interface Evaluator<T> {
    T evaluate();
}
