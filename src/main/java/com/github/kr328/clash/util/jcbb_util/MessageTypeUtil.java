/*
 * Maps the message type codes 1, 2 and 3 to names; any other code yields the four-letter string
 * "null", not a null reference.
 */
package com.github.kr328.clash.util.jcbb_util;

public final class MessageTypeUtil {
    public static int[] values() {
        return new int[]{1, 2, 3};
    }

    public static String stringValueOf(int messageType) {
        if (messageType == 1) {
            return "ShowToast";
        }
        if (messageType == 2) {
            return "ShowLog";
        }
        if (messageType != 3) {
            return "null";
        }
        return "NoShowToast";
    }
}
