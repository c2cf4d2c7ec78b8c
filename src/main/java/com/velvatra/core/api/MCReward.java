package com.velvatra.core.api;

/**
 * A reward for the user, held as a label and an amount in public final fields.
 */
public class MCReward {

    public final String label;
    public final int amount;

    public MCReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }
}
