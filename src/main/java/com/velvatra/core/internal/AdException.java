/*
 * Checked exception that doubles as an MCError and carries a numeric code; Exception's getMessage
 * satisfies the interface.
 */
package com.velvatra.core.internal;

import com.velvatra.core.api.MCError;

public class AdException extends Exception implements MCError {

    private final int code;

    public AdException(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
