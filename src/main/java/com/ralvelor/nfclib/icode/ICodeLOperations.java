/*
 * Marker type that adds no methods beyond ICodeRandom; ICodeLCommon implements it.
 */
package com.ralvelor.nfclib.icode;

interface ICodeLOperations extends ICodeRandom {
}
