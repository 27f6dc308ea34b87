/*
 * Names the two container layouts and maps 0 and 1 to them, otherwise null.
 */
package com.valtalix.fdf.type;

public enum ContainerMode {
	BTREE,
	HASH;

	public static ContainerMode valueOf(int pos) {
		switch (pos) {
		case 0:
			return BTREE;
		case 1:
			return HASH;
		}
		return null;
	}

}
