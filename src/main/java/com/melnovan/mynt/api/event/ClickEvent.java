/*
 * The four click gestures a device button can report, delivered through EventCallback's
 * click-event method.
 */
package com.melnovan.mynt.api.event;

public enum ClickEvent {
    Click,
    DoubleClick,
    TripleClick,
    LongClick
}
