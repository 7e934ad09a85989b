/*
 * Holds a billing response code and a message; the message already ends with the code's label, and
 * only code 0 counts as success.
 */
package com.melvolin.esiatalk.utils.iab;

/**
 * Outcome of an in-app billing operation: the billing response code and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The label is added once, e.g. code 3 with "Billing service not set up." reads "Billing
        // service not set up. (response: 3:Billing Unavailable)".
        this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
