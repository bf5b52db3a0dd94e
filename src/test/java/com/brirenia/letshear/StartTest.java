/*
 * Checks the app's start, splash and main screen. Starting must create the btepapp folder, bind
 * the SDK service and ask for the storage permissions, and back must not close the splash. After
 * the grant, main opens only at the 3 s mark and asks for location, showing the search panel. A
 * second launch opens main at once. A refusal instead shows the no-permission toast and closes the
 * splash.
 */
package com.brirenia.letshear;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.brirenia.letshear.activity.MainActivity;
import com.brirenia.letshear.activity.SplashActivity;
import com.realsil.sdk.bbpro.BeeProManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start, the splash and the main screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

    @Before
    public void install() throws Exception {
        Phone.install();
    }

    @Test
    public void startBindsSdkAndSplashOpensMainAfterGrant() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The btepapp folder under the external files directory must already exist once the splash
        // is set up.
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "btepapp").isDirectory());
        Phone.waitFor("service bound", 3000, () -> BeeProManager.getInstance(splash).isServiceRunning());
        // The splash asks for write and read storage, in that order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        // Back before the grant must not close the splash.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        Phone.grantAsked(splash);
        // Nothing has started at 2.5 s; by 3.2 s main is open and the splash is finishing.
        Phone.pass(2500);
        assertNull("first launch waits 3 s", shadowOf(splash).peekNextStartedActivity());
        Phone.pass(700);
        MainActivity main = Phone.next(splash, MainActivity.class).get();
        assertTrue(splash.isFinishing());

        // English texts, location asked, the search panel shown
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.ic_bluetooth_normal).getVisibility());
        assertEquals(android.view.View.GONE, main.findViewById(R.id.ic_bluetooth_failed).getVisibility());

        // a second launch opens the main screen at once
        Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Phone.pass(100);
        Phone.next(again, MainActivity.class);
    }

    @Test
    public void refusalShowsNoPermissionAndCloses() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Denying the storage request makes the splash show the no-permission toast and finish.
        Phone.answer(splash, PackageManager.PERMISSION_DENIED);
        assertEquals(splash.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }
}
