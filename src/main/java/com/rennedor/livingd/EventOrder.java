/*
 * Sort direction for the event query's firstDay ordering, chosen through Utility.EVENT_ORDER.
 */
package com.rennedor.livingd;

public enum EventOrder {
    Ascending, Descending,
}
