/*
 * Exception type with no members of its own, extending FbException.
 */
package com.vallenix.truman.exception;

import com.vallenix.android.common.exception.FbException;

public class NotLoginException extends FbException{
}
