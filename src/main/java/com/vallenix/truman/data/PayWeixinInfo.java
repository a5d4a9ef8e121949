/*
 * Read-only holder of a WeChat pay request as it arrives from JSON, with one getter per field.
 * getPackage exposes the renamed field under the key's own name, so callers never see
 * packageValue.
 */
package com.vallenix.truman.data;

import com.google.gson.annotations.SerializedName;
import com.vallenix.android.common.data.BaseData;

/**
 * WeChat pay request parameters signed by the server. The JSON key "package" is a Java keyword,
 * so its field has another name.
 */
public class PayWeixinInfo extends BaseData {
    private String appid;
    private String partnerid;
    private String prepayid;
    @SerializedName("package")
    private String packageValue;
    private String noncestr;
    private String timestamp;
    private String sign;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getPackage() {
        return packageValue;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }

    /**
     * Prints every field in declaration order, sign and nonce included. A key missing from the
     * JSON shows as null.
     */
    @Override
    public String toString() {
        return "PayWeixinInfo{appid=" + appid + ", partnerid=" + partnerid + ", prepayid=" + prepayid
                + ", package=" + packageValue + ", noncestr=" + noncestr + ", timestamp=" + timestamp
                + ", sign=" + sign + "}";
    }
}
