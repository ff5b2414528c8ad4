/*
 * Three nested enums: feedback categories, A/B test variants and crash-reporting modes.
 */
package com.obvimex.enums;

public class VesselEnums
{
	public enum FeedbackType
	{
		FEEDBACK, BUG, FEATURE_REQUEST,OTHER;
	}
	
	public enum TestVariation
	{
		A, B,NOTAVAILABLE;
	}
	
	public enum CrashReportingMode
	{
		DEFAULT, SILENT;	
	}
}
