/*
 * Holds two string constants used as argument keys for step-counter status and date.
 */
package me.garsavio.healthtool;

public class Args {
	
	public static final String ARG_STEP_COUNTER_STATUS = "step_status";
	public static final String ARG_DATE = "date";
	
}
