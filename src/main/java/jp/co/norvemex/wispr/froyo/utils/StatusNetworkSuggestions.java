/*
 * Maps integer result codes for network suggestions onto named constants. get turns a raw code
 * back into its constant.
 */
package jp.co.norvemex.wispr.froyo.utils;

public enum StatusNetworkSuggestions {
    SUCCESS(0),
    ERROR_INTERNAL(1),
    ERROR_ADD_DUPLICATE(3),
    ERROR_APP_DISALLOWED(2),
    ERROR_REMOVE_INVALID(5),
    ERROR_ADD_EXCEEDS_MAX_PER_APP(4),
    UNKNOWN(-9999);

    public static final int UNKNOWN_STATUS = -9999;

    private int status;

    private StatusNetworkSuggestions(int status) {
        this.status = status;
    }

    /**
     * Linear search over the constants. Any unlisted code, such as 6, returns UNKNOWN.
     */
    public static StatusNetworkSuggestions get(int status) {
        for (StatusNetworkSuggestions s : values()) {
            if (s.status == status) {
                return s;
            }
        }
        return UNKNOWN;
    }
}
