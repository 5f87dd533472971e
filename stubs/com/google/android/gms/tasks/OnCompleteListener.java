package com.google.android.gms.tasks;

/** Stand-in for Google Play services Tasks (com.google.android.gms.tasks.OnCompleteListener). */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
