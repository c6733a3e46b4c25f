package com.elmetia.open;

import com.lanvotec.error.LanvotecError;

/**
 * An error handed to the game's listeners and to the SDK's own request listeners: a code and a
 * description (server errors), or a description, failure reason and recovery suggestion.
 */
public class KTError extends LanvotecError {

	public KTError(int code, String description) {
		super(code, description);
	}

	public KTError(String description, String failureReason, String recoverySuggestion) {
		super(description, failureReason, recoverySuggestion);
	}
}
