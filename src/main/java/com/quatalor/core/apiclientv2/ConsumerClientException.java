/*
 * Checked exception for API client failures that can carry a string error code, an extra info
 * string, or an integer response code, depending on which constructor built it. Each constructor
 * sets only its own fields, so the other fields stay null, or 0 for the response code.
 */
package com.quatalor.core.apiclientv2;

public class ConsumerClientException extends Exception {
	private static final long serialVersionUID = -8900616066431557643L;

	//Error code & additional info field
	private String mCode = null;
	private String mAdditionalInfo = null;

	public static final int NO_FIELDS_ERROR_CODE = 450;

	private int responseCode;

	/**
	 * Compares case-insensitively, unlike hasErrorCode, which needs an exact match; both return
	 * false when no code was given.
	 */
	private boolean checkAPIError(String errorCode) {

		return null != mCode && 0 == mCode.compareToIgnoreCase(errorCode);
	}
	
	public boolean hasErrorCode(String errorCode) {

		return null != mCode && mCode.equals(errorCode); 
	}

	public String getCode() {
		return mCode;
	}

	public boolean hasAdditionalInfo() { return (null != mAdditionalInfo); }
	public String getAdditionalInfo() { return mAdditionalInfo; }

	public ConsumerClientException(String message) {
	    super(message);
    }

    // Usage: Exception + Error Code.
	public ConsumerClientException(String message, String code) {
	    super(message);
	    mCode = code;
    }

    // Usage: Exception + Response Code.
	public ConsumerClientException(int errorCode, String errorMessage) {
		super(errorMessage);
		responseCode = errorCode;
	}

    // Usage: Exception + Error Code + Additional Info String.
	public ConsumerClientException(String message, String code, String addtlInfo) {
	    super(message);
	    mCode = code;
	    mAdditionalInfo = addtlInfo;
    }
	
	public int getResponseCode() { return responseCode; }
}
