// Stand-in for the in-app billing helper (Google Play In-app Billing v3 sample "util" classes):
// the exception a synchronous billing call throws, carrying its IabResult.
package com.aldevia.util.billing;

public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
