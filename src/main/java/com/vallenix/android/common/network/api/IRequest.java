/*
 * Runs a request for the FbActivity passed to call.
 */
package com.vallenix.android.common.network.api;

import com.vallenix.android.common.activity.FbActivity;

public interface IRequest {
    void call(FbActivity activity);
}
