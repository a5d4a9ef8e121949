package com.vallenix.android.common.constant;

/**
 * Base of the app's url constants.
 */
public abstract class FbUrlConst {
}
