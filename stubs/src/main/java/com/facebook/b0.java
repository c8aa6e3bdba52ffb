// Stand-in for the Facebook SDK's FacebookCallback (minified b0): a dialog's outcome.
package com.facebook;

public interface b0<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(d0 error);
}
