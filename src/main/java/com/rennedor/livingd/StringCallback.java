/*
 * Callback interface whose single method receives one string result.
 */
package com.rennedor.livingd;

public interface StringCallback {
    void result(String result);
}
