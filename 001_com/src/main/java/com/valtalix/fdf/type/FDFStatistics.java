package com.valtalix.fdf.type;

/* Used only by native declarations that nothing calls */
public class FDFStatistics {
}
