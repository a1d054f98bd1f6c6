/*
 * Builds immutable ad-loading errors and fills gaps in the input: a zero code becomes 601, and an
 * empty message falls back first to the throwable's message and then to the ErrorMessages text for
 * the final code.
 */
package com.lorradex.request;

import com.lorradex.annotation.ClassInfo;
import com.lorradex.error.ErrorMessages;

/**
 * 本地错误结构体，承接广告加载过程中的错误码数据。
 */
@ClassInfo(value = {0, 1, 671, 21})
public final class AdError {
    public final int code;
    public final String message;

    private AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * 创建错误对象。
     */
    public static AdError create(int code, String message, Throwable throwable) {
        int finalCode = code != 0 ? code : 601;
        String finalMessage = message;
        // The throwable message is used only when the given message is null or empty.
        if (isEmpty(finalMessage) && throwable != null) {
            finalMessage = throwable.getMessage();
        }
        if (isEmpty(finalMessage)) {
            // For example, create(0, null, null) yields code 601 with the text from
            // ErrorMessages.get(601).
            finalMessage = ErrorMessages.get(finalCode);
        }
        return new AdError(finalCode, finalMessage);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
