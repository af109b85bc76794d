/*
 * Contract for one action applied to a target, reporting success.
 */
package com.garlavo.divxmobile2016.common;

public interface Command<T> {
    boolean execute(T o);
}
