package com.lanvotec.error;

/**
 * Plain error holder. Fields a constructor does not set stay null or 0.
 */
public class LanvotecError {

	public String description;
	public String failureReason;
	public String recoverySuggestion;
	/** Extra context for the error. */
	public Object context;
	public int code;

	public LanvotecError(){}
	
	/**
	 * @param errorDescription Short description of the error.
	 * @param errorFailureReason Why the error occurred.
	 * @param errorRecoverySuggestion Recovery message.
	 */
	public LanvotecError(String errorDescription, String errorFailureReason, String errorRecoverySuggestion) {
		description = errorDescription;
		failureReason = errorFailureReason;
		recoverySuggestion = errorRecoverySuggestion;
	}
	
	/**
	 * Leaves failureReason and recoverySuggestion null.
	 */
	public LanvotecError(int errorCode, String errorDescription){
		code = errorCode;
		description = errorDescription;
	}
}
