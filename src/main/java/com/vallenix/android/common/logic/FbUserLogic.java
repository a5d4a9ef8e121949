/*
 * FbLogic whose subclasses must implement logout; it adds nothing else.
 */
package com.vallenix.android.common.logic;

public abstract class FbUserLogic extends FbLogic {

    public abstract void logout();
}
