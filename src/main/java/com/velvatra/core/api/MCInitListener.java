/*
 * Receives the init result, which VELVATRA.init posts when the strategy request ends.
 */
package com.velvatra.core.api;

public interface MCInitListener {

    void onMediationInitFinished(MCInitResult result);
}
