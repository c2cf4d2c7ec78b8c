/*
 * Callback that is told an ad load has finished, with no result data.
 */
package com.velvatra.core.api;

public interface MCAdExListener {

    void onAdLoadFinished();
}
