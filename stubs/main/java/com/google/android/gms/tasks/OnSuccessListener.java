// Stand-in for Google Play services' success callback, used with the Task stand-in.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> { void onSuccess(T result); }
