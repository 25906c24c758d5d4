package com.t4l.io.remote;

import java.io.IOException;

/**
 * <p><b>RemoteException</b> - a exception thrown on remote access problems.</p>
 *
 */
public class RemoteException extends IOException {
    /**
     * Constructs a <code>RemoteException</code> without a detail message.
     */
    public RemoteException() {
        // No detail message, so getMessage() returns null for this exception.
        super();
    }
    
    /**
     * Constructs a <code>RemoteException</code> with the specified detail
     * message.
     * @param s the detail message
     */
    public RemoteException(String s) {
        // Being an IOException, this can be thrown from stream methods such as close() without
        // widening their signatures.
        super(s);
    }
}
