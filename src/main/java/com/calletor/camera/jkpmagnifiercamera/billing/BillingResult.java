/*
 * isSuccess compares the code with 0 and nothing else, so every non-zero code, whether from the
 * service or the helper, counts as a failure. The code has no public getter and is read through
 * these checks.
 */
package com.calletor.camera.jkpmagnifiercamera.billing;

/**
 * The outcome of a billing call: the service's response code (0 is success) or one of
 * BillingHelper's own negative codes, with a message.
 */
public class BillingResult {
    int code;
    String message;

    public BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
