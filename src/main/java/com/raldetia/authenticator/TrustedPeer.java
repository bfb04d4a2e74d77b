/*
 * Decides whether a caller may be served: its package name must equal MainActivity.AGENCY and
 * checkSignatures must report a match, which a package that is not installed never does.
 */
package com.raldetia.authenticator;

import android.content.Context;
import android.content.pm.PackageManager;

final class TrustedPeer {
    private TrustedPeer() {}
    /**
     * Only the agency app, installed and signed with this app's own certificate.
     */
    static boolean isTrusted(Context context, String caller) {
        return MainActivity.AGENCY.equals(caller) && context.getPackageManager().checkSignatures(context.getPackageName(), caller) == PackageManager.SIGNATURE_MATCH;
    }
}
