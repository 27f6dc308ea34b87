/*
 * Mutable holder for a single long counter, read and written through a getter and setter.
 */
package com.valtalix.fdf.type;

public class FDFState {
    private long cguid_cntr;

	public long getCguid_cntr() {
		return cguid_cntr;
	}

	public void setCguid_cntr(long cguidCntr) {
		cguid_cntr = cguidCntr;
	}

 }
