package com.vallenix.android.common.ubb.renderer;

/**
 * [br]: the next element starts a new line.
 */
public class FLineBreak extends FElement {
}
