/*
 * Checked exception for thread errors; code that catches FDFException also catches this one.
 */
package com.valtalix.fdf.exception;

public class FDFThreadException extends FDFException {

	private static final long serialVersionUID = 7850708146858474586L;

	public FDFThreadException(String message) {
        super(message);
    }    

}
