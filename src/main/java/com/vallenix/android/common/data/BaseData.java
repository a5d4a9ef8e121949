package com.vallenix.android.common.data;

/**
 * Base of the JSON beans.
 */
public class BaseData {
}
