/*
 * Unchecked failure of a remote call; Service.portable builds one from the message and stack trace
 * of a server failure that cannot be serialized, so the caller still gets its text and origin.
 */
package com.jalratro.econnect.session;

/**
 * Failure of a remote call, as the server or the transport reports it to the caller. Waiters throw
 * it with the formatted text of the underlying error; the client proxy throws it when the server
 * cannot be reached or when the server failed with an exception the called method does not
 * declare. Unchecked, so it may cross any interface method.
 */
public class RemoteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** A failure that carries no text of its own. */
    public RemoteException() {
        super();
    }

    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
