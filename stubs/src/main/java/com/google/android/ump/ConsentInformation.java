/*
 * Stand-in for Google's User Messaging Platform (not served by a registry). No consent form is
 * ever requested here, so the privacy-options requirement stays UNKNOWN.
 */
package com.google.android.ump;

public class ConsentInformation {

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.UNKNOWN;
    }
}
