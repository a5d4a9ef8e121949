package com.vallenix.android.common.ubb.renderer;

/**
 * Base of every node of a typeset UBB document.
 */
public abstract class FElement {
}
