package com.valtalix.fdf.type;

/* The ordinals are those of the native bulk operations */
public enum FDFObjectOpType {
    ADD,
    REMOVE,
    REPLACE,
    GET
}
