/*
 * Keeps a copy of the typed fields with the time they were saved. read hands back a copy, or an
 * empty map once more than 300000 ms have passed, so a draft exactly 5 minutes old is still
 * returned.
 */
package com.raldetia.authenticator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed setup text, held in memory only and for at most 5 minutes.
 */
final class SetupDraft {
    private static final long KEEP = 300000;
    private final Map<String, String> values = new LinkedHashMap<>(); private long saved;
    void save(Map<String, String> next, long now) { values.clear(); values.putAll(next); saved = now; }
    Map<String, String> read(long now) { return now - saved > KEEP ? new LinkedHashMap<>() : new LinkedHashMap<>(values); }
    void clear() { values.clear(); }
}
