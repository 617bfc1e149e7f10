package com.github.kr328.clash.util.jcbb_request;

/**
 * The answer to one RequestHelper call, on the main thread: onSuccess or onFailed, then onFinished.
 * Callers override what they need; the others do nothing.
 */
public class RequestCallBack {
    public void onSuccess(int code, String body) {
    }

    public void onFailed(int code, String message) {
    }

    public void onFinished() {
    }
}
