/*
 * Single-method callback that hands back one boolean result.
 */
package com.rennedor.livingd;

public interface BooleanCallback {
    void result(boolean res);
}
