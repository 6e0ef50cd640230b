// Stand-in for the in-app billing helper (Google Play In-app Billing v3 sample "util" classes):
// the outcome of a billing operation. No Play Store billing service exists here.
package com.aldevia.util.billing;

/**
 * Result of an in-app billing operation: a response code (IabHelper.BILLING_RESPONSE_RESULT_* or
 * IabHelper.IABHELPER_*) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
