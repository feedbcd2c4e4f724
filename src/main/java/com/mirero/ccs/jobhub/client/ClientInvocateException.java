/*
 * Unchecked exception type carrying a message, a cause or both, used to report failed remote
 * job-scheduler calls without forcing callers to catch checked exceptions.
 */
package com.mirero.ccs.jobhub.client;

public class ClientInvocateException extends RuntimeException {

	private static final long serialVersionUID = 7419652718134221121L;

	public ClientInvocateException() {
        super();
    }

    public ClientInvocateException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClientInvocateException(String message) {
        super(message);
    }

    public ClientInvocateException(Throwable cause) {
        super(cause);
    }
}
