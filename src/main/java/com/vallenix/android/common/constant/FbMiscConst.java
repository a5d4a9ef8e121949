package com.vallenix.android.common.constant;

/**
 * Base of the app's miscellaneous constants.
 */
public abstract class FbMiscConst {
}
