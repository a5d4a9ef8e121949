/*
 * Empty subclass of FbLogic that inherits its access to the data source and stores.
 */
package com.vallenix.android.common.logic;

public class FbCommonLogic extends FbLogic {
}
