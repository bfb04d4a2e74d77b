// Stand-in for Google Play services' Task, as the Firebase Messaging stand-in returns it: already
// complete with its result.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    public Task(T result) { this.result = result; }
    /**
     * Calls the listener at once on the calling thread, unlike Play services, which calls it later
     * on the main thread.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) { listener.onSuccess(result); return this; }
}
