/*
 * Common checked exception that the container and thread exceptions extend, carrying only a
 * message.
 */
package com.valtalix.fdf.exception;

public class FDFException extends Exception {
	
	private static final long serialVersionUID = -5408847886731734158L;
	
	public FDFException(String message) {
		super(message);
	}    
	
}
