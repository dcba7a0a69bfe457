/*
 * A single-method callback carrying one value, written as a lambda for retry buttons and
 * permission results.
 */
package com.weltania.android.event;

public interface BRValueListener<T> {
    void onValue(T value);
}
