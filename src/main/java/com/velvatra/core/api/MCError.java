/*
 * An error as a numeric code plus a message, as AdException implements it.
 */
package com.velvatra.core.api;

public interface MCError {

    int getCode();

    String getMessage();
}
