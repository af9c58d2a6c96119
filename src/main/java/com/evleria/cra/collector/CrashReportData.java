/*
 * Backed by an EnumMap, so the keys iterate in ReportField declaration order and null keys are
 * refused.
 */
package com.evleria.cra.collector;

import com.evleria.cra.ReportField;

import java.util.EnumMap;

/**
 * One collected crash report: the value of each ReportField, null where nothing was collected.
 */
public class CrashReportData extends EnumMap<ReportField, String>
{
	private static final long serialVersionUID = 1L;

	public CrashReportData()
	{
		super(ReportField.class);
	}
}
