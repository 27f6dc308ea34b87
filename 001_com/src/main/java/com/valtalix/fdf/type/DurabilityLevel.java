package com.valtalix.fdf.type;

public enum DurabilityLevel {
	FDF_DURABILITY_PERIODIC, 		/* Writes are not immediately synced to flash */
	FDF_DURABILITY_SW_CRASH_SAFE, 	/* Writes are immediately synced to flash */
	FDF_DURABILITY_HW_CRASH_SAFE; 	/* Crash safe with NVDIMM*/
	
	/**
	 * Maps 0, 1 and 2 in declaration order, matching ordinal(); any other value returns null, so
	 * callers must check before use.
	 */
	public static DurabilityLevel valueOf(int pos) {
		switch (pos) {
		case 0:
			return FDF_DURABILITY_PERIODIC;
		case 1:
			return FDF_DURABILITY_SW_CRASH_SAFE;
		case 2:
			return FDF_DURABILITY_HW_CRASH_SAFE;		
		}
		return null;
	}
}
