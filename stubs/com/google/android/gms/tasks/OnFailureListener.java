package com.google.android.gms.tasks;

/** Stand-in for Google Play services Tasks (com.google.android.gms.tasks.OnFailureListener). */
public interface OnFailureListener {
    void onFailure(Exception e);
}
