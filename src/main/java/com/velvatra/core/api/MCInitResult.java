/*
 * Outcome of init: an error message or null, the mediation ids that succeeded, and the failed ids
 * with their reasons. The constructor stores the collections as given. VELVATRA.init always passes
 * an empty failed map, so on both paths the error message is the only failure detail.
 */
package com.velvatra.core.api;

import java.util.List;
import java.util.Map;

/**
 * errorMsg is null on success; on failure it holds the reason and the id list is empty.
 */
public class MCInitResult {

    private final String errorMsg;
    private final List<Integer> successMediationIdList;
    private final Map<Integer, String> failedMediationIdMap;

    public MCInitResult(String errorMsg, List<Integer> successMediationIdList, Map<Integer, String> failedMediationIdMap) {
        this.errorMsg = errorMsg;
        this.successMediationIdList = successMediationIdList;
        this.failedMediationIdMap = failedMediationIdMap;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<Integer> getSuccessMediationIdList() {
        return successMediationIdList;
    }

    public Map<Integer, String> getFailedMediationIdMap() {
        return failedMediationIdMap;
    }
}
