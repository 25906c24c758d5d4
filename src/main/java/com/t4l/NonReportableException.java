package com.t4l;

/**
 * An exception that is never offered for an error report.
 */
public class NonReportableException extends RuntimeException {

	public NonReportableException(String message) {
		super(message);
	}
}
