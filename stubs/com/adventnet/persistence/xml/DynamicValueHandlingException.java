// Stand-in for the host product's XML import API: a value a DynamicValueHandler cannot convert.
package com.adventnet.persistence.xml;

public class DynamicValueHandlingException extends Exception {
	public DynamicValueHandlingException(String message) {
		super(message);
	}

	public DynamicValueHandlingException(String message, Throwable cause) {
		super(message, cause);
	}
}
