/*
 * Three connection states; ordinals run 0 to 2 in declared order.
 */
package com.github.kr328.clash.banana.model;

public enum State {
    STOPPED,
    CONNECTING,
    CONNECTED;
}
