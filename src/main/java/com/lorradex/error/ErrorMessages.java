/*
 * Maps an ad-load error code to a fixed message text; get never returns null.
 */
package com.lorradex.error;

/** The text for each error code of an ad load. */
public class ErrorMessages {

    public static String get(int code) {
        switch (code) {
            case -8:
                return "request_drop_intercept";
            case -15:
                return "request failed without a cause";
            case -18:
                return "ready queue max count exceeded";
            case 601:
                return "ad load failed";
            case 602:
                return "network error";
            case 603:
                return "dns error";
            // Any unlisted code falls back to its number, e.g. 404 gives "error 404".
            default:
                return "error " + code;
        }
    }
}
