/*
 * Checked exception for container errors, carrying only a message; catching FDFException also
 * catches it.
 */
package com.valtalix.fdf.exception;

public class FDFContainerException extends FDFException {

	private static final long serialVersionUID = -118292162906515838L;

	public FDFContainerException(String message) {
		super(message);
	}    
}
