/*
 * Adapter error codes; a pool reports AD_LOAD_FAILED when no placement filled.
 */
package com.velvatra.core.api;

public enum MCAdapterError {
    AD_LOAD_FAILED(-5201);

    private final int code;

    MCAdapterError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
