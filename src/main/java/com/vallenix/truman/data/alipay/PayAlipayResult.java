/*
 * Pulls only the resultStatus value out of the SDK string; memo and result are ignored. A null,
 * missing or unterminated status leaves getResultStatus null.
 */
package com.vallenix.truman.data.alipay;

/**
 * Result string of the Alipay SDK: "resultStatus={9000};memo={...};result={...}".
 * resultStatus "9000" = paid, "6001" = cancelled by the user.
 */
public class PayAlipayResult {
    private static final String KEY_RESULT_STATUS = "resultStatus={";

    private String resultStatus;

    public PayAlipayResult(String rawResult) {
        if (rawResult != null) {
            int start = rawResult.indexOf(KEY_RESULT_STATUS);
            if (start >= 0) {
                // Skips the key so the substring starts at the value. In
                // "resultStatus={9000};memo={}", the first '}' after start ends it, giving "9000".
                start += KEY_RESULT_STATUS.length();
                int end = rawResult.indexOf('}', start);
                if (end >= 0) {
                    resultStatus = rawResult.substring(start, end);
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
