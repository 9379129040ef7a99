/*
 * Declares two no-argument callbacks, ok and cancel, for implementers.
 */
package com.rennedor.livingd;

public interface AlertHandler {
    void ok();

    void cancel();
}
