// Stand-in for Google Play services' OnCompleteListener, for the Firebase stand-in.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
