/*
 * A package-private interface that adds nothing to INTag210 and is extended by the richer tag
 * interfaces.
 */
package com.ralvelor.nfclib.ntag;

interface INTag210Extension extends INTag210 {
}
