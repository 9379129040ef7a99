/*
 * Callback for a send check on a user: canSend when sending is allowed, otherwise cannotSend with
 * a CannotSendReason and, in one overload, an alias.
 */
package com.rennedor.livingd;

public interface MsgRequestHandler {
    public enum CannotSendReason {
        MyRequestPending,
        OpponentRequestPending,
        AcceptUnread,
        RefuseUnread,
        SomeoneRequestPending,
        SomeoneAcceptUnread,
        SomeoneRefuseUnread,
        None,
    }
    public void canSend(String user_id);
    public void cannotSend(CannotSendReason reason, String user_id);
    public void cannotSend(CannotSendReason reason, String user_id, String alias);
}
