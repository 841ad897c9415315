package com.valretro.common.util;

/**
 * Receives the result of a dialog or task.
 */
public interface Callback<T> {
    void onResult(T result);
}
