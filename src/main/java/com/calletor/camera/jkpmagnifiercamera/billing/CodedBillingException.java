/*
 * Lets a billing failure travel as an exception and come back as a BillingResult. Every
 * constructor funnels into the one taking a result and a cause, which keeps the result for getInfo
 * and uses its message as the exception message. BillingHelper's inventory query throws this and
 * passes getInfo to the listener as its result.
 */
package com.calletor.camera.jkpmagnifiercamera.billing;

/**
 * Extends Exception directly, not BillingException, so a catch for one does not catch the other.
 */
public class CodedBillingException extends Exception {
    BillingResult info;

    public CodedBillingException(BillingResult billingResult) {
        this(billingResult, null);
    }

    public CodedBillingException(int code, String message) {
        this(new BillingResult(code, message));
    }

    /**
     * result must be non-null: its message becomes the exception message and it is kept for
     * getInfo.
     */
    public CodedBillingException(BillingResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.info = result;
    }

    public CodedBillingException(int code, String message, Exception cause) {
        this(new BillingResult(code, message), cause);
    }

    public BillingResult getInfo() {
        return this.info;
    }
}
