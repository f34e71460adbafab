/*
 * Declares an empty marker interface with no methods for callback types to implement.
 */
package com.pelrirex.traveller.callback;

public interface Callback {

}
