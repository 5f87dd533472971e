package com.google.android.gms.tasks;

/** Stand-in for Google Play services Tasks (com.google.android.gms.tasks.OnSuccessListener). */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
