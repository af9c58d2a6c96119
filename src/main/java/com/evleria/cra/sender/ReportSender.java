/*
 * Contract for delivering one collected crash report; failures surface as ReportSenderException.
 */
package com.evleria.cra.sender;

import com.evleria.cra.collector.CrashReportData;

public interface ReportSender
{
	public void send(CrashReportData report) throws ReportSenderException;
}
