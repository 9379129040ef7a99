/*
 * Two message kinds, User and Group, with no fields or behavior.
 */
package com.rennedor.livingd;

public enum MsgType {
    User,
    Group;
}
