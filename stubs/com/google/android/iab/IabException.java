// Stand-in for the billing store's exception (com.google.android.iab.IabException): a failed
// store call, with its result's message.
package com.google.android.iab;

public class IabException extends Exception {
    public IabException(IabResult result) {
        super(result.getMessage());
    }
}
