/*
 * The two ad formats, each with a lowercase label that serves as its string key.
 */
package com.velvatra.core.api;

public enum MCAdFormat {
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded");

    private final String label;

    MCAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
