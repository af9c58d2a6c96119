/*
 * Checked exception that carries the underlying cause when a crash report cannot be sent.
 */
package com.evleria.cra.sender;

public class ReportSenderException extends Exception{
	public ReportSenderException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
