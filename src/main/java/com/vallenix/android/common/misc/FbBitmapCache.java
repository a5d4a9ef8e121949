/*
 * Abstract base that declares one hook, getImageFromServer, which can fail with ApiException or be
 * aborted with RequestAbortedException.
 */
package com.vallenix.android.common.misc;

import android.graphics.Bitmap;

import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.RequestAbortedException;

/**
 * Bitmaps by url; the app's subclass fetches them from the server.
 */
public abstract class FbBitmapCache {

    protected abstract Bitmap getImageFromServer(String url, boolean noCancel) throws ApiException, RequestAbortedException;
}
