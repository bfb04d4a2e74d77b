/*
 * Picks the index of the one pending request that should open by itself, and remembers by account
 * and id which requests were opened. The caller calls select and then mark for whatever it opens;
 * select never marks by itself, so skipping mark lets the same request open again.
 */
package com.raldetia.authenticator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses which pending request opens by itself.
 */
final class ApprovalPrompt {
    static final class Request {
        final String account, id, kind;
        Request(String account, String id, String kind) { this.account = account; this.id = id; this.kind = kind; }
    }
    private final Set<String> opened = new HashSet<>();
    /**
     * A target id picks that request alone. Without one, a request opens only when every account
     * was checked and it is the single match for the target account and kind (empty means any)
     * that has not been opened before. Returns -1 for none.
     */
    int select(List<Request> candidates, String targetId, String targetAccount, String targetKind, boolean complete) {
        int found = -1;
        for (int i = 0; i < candidates.size(); i++) {
            Request request = candidates.get(i);
            if ((!targetAccount.isEmpty() && !targetAccount.equals(request.account)) || (!targetKind.isEmpty() && !targetKind.equals(request.kind))) continue;
            // With a target id, the account and kind filters still apply, but complete and the
            // opened set are not consulted.
            if (!targetId.isEmpty()) { if (targetId.equals(request.id)) return i; continue; }
            // A second match without a target id makes the choice ambiguous, for example two
            // sign-ins for one account, so nothing opens.
            if (found >= 0) return -1; found = i;
        }
        if (!targetId.isEmpty() || !complete || found < 0) return -1;
        return opened.contains(key(candidates.get(found))) ? -1 : found;
    }
    void mark(Request request) { opened.add(key(request)); }
    private static String key(Request request) { return request.account + "/" + request.id; }
}
