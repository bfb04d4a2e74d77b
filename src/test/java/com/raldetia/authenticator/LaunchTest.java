/*
 * Checks that MainActivity first shows its locked screen: the unlock button, the DAUNTLESS title,
 * and an emblem image.
 */
package com.raldetia.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

public class LaunchTest extends AppTest {
    /** The README's start command: MainActivity from the manifest, on its locked screen. */
    @Test public void startsLocked() throws Exception {
        MainActivity activity = launch().get();
        assertNotNull(view(activity, "Unlock authenticator")); assertTrue(shows(activity, "DAUNTLESS"));
        // Takes the first ImageView in view order as the emblem.
        ImageView emblem = null; for (View view : views(activity)) if (view instanceof ImageView && emblem == null) emblem = (ImageView) view;
        assertEquals(R.drawable.phoenix_mark, shadowOf(emblem.getDrawable()).getCreatedFromResId());
        // A nonzero intrinsic width shows the drawable actually loaded, not just that its resource
        // id was recorded.
        assertTrue(emblem.getDrawable().getIntrinsicWidth() > 0);
    }
}
