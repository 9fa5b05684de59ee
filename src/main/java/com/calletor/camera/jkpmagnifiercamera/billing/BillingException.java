/*
 * A plain checked exception; unlike CodedBillingException, it carries no BillingResult.
 */
package com.calletor.camera.jkpmagnifiercamera.billing;

/**
 * Checked exception with an optional message and no code.
 */
public class BillingException extends Exception {
    public BillingException() {
    }

    public BillingException(String message) {
        super(message);
    }
}
