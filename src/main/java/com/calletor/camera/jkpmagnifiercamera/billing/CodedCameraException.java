package com.calletor.camera.jkpmagnifiercamera.billing;

/**
 * Extends Exception directly, not CameraException, so a catch for one does not catch the other.
 */
public class CodedCameraException extends Exception {
    BillingResult info;

    public CodedCameraException(BillingResult billingResult) {
        this(billingResult, null);
    }

    public CodedCameraException(int code, String message) {
        this(new BillingResult(code, message));
    }

    /**
     * result must be non-null: its message becomes the exception message and it is kept for
     * getInfo.
     */
    public CodedCameraException(BillingResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.info = result;
    }

    public CodedCameraException(int code, String message, Exception cause) {
        this(new BillingResult(code, message), cause);
    }

    public BillingResult getInfo() {
        return this.info;
    }
}
