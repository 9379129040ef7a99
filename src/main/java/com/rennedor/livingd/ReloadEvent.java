/*
 * Has no fields or behaviour; an instance carries nothing beyond its type.
 */
package com.rennedor.livingd;

public class ReloadEvent {

    public ReloadEvent() {
    }

}
