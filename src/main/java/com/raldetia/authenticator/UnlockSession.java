/*
 * Tracks whether the authenticator is unlocked. Expiry is checked lazily: every method goes
 * through open(now), which locks once the idle limit or the grace limit is reached.
 */
package com.raldetia.authenticator;

/**
 * Times are elapsedRealtime in ms. Open after unlock until 120 s pass without a touch; in the
 * background, a 30 s grace replaces the idle limit.
 */
final class UnlockSession {
    private static final long IDLE = 120000, GRACE = 30000;
    private boolean open, away; private long touched, left;
    void unlock(long now) { open = true; away = false; touched = now; }
    boolean open(long now) {
        // Both limits count as reached at the boundary: after unlock at 0, open(119999) is true
        // and open(120000) locks.
        if (open && (away ? now - left >= GRACE : now - touched >= IDLE)) lock();
        return open;
    }
    /**
     * Touches in the background do not push back the deadline.
     */
    void touch(long now) { if (open(now) && !away) touched = now; }
    void pause(long now) { if (open(now)) { away = true; left = now; } }
    /**
     * Within the grace it reopens and counts as a touch; after it, the session is locked.
     */
    boolean resume(long now) {
        if (!open(now)) return false;
        away = false; touched = now; return true;
    }
    void lock() { open = false; away = false; }
}
