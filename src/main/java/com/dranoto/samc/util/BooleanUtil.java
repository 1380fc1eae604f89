package com.dranoto.samc.util;

/**
 * A mutable boolean that can be handed to a task and set or read there; false until set.
 */
public class BooleanUtil {

    /**
     * volatile, so a value set on one thread is seen by a task reading it on another.
     */
    private volatile boolean value;

    public BooleanUtil() {
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
