package com.brirenia.letshear;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.library.activity.BaseApplication;
import com.library.activity.BaseListActivity;
import com.library.activity.BasePermissionActivity;
import com.library.activity.BasePermissionFragment;
import com.library.widget.DialogLoading;
import com.library.widget.refreshlayout.RefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The base library's screen, permission, fragment and list bases, through small subclasses. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LibraryTest {

    @Before
    public void install() throws Exception {
        Phone.install();
    }

    @Test
    public void baseScreen() throws Exception {
        Perm screen = Robolectric.buildActivity(Perm.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.id.ll_title_bar, root.getChildAt(0).getId());
        assertEquals("Perm", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                screen.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue((screen.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(ContextCompat.getColor(screen, R.color.title_bar_color), screen.getWindow().getStatusBarColor());

        screen.showToast("one");
        Toast toast = ShadowToast.getLatestToast();
        screen.showToast("two");
        assertSame("one toast reused", toast, ShadowToast.getLatestToast());
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, toast.getGravity());

        screen.showLoading(false, false);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof DialogLoading && loading.isShowing());
        screen.showLoading(false, true);
        assertFalse("the replaced loading is dismissed", loading.isShowing());
        loading = ShadowDialog.getLatestDialog();
        screen.dismissLoading();
        assertFalse(loading.isShowing());

        // transitions and the activity stack (Robolectric draws no display cutout, so no notch margin here)
        screen.startActivity(null, Paged.class);
        assertEquals(R.anim.slide_left_in, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
        ActivityController<Paged> next = Robolectric.buildActivity(Paged.class, shadowOf(screen).getNextStartedActivity()).setup();
        Paged paged = next.get();
        next.recreate();
        assertFalse("a rotated screen is destroyed, not finished", paged.isFinishing());
        paged = next.get();
        assertSame(paged, BaseApplication.getInstance().currentActivity());
        paged.showLoading(true, false);
        paged.findViewById(R.id.rl_back).performClick();
        assertTrue(paged.isFinishing());
        assertEquals(R.anim.slide_right_in, shadowOf(paged).getPendingTransitionEnterAnimationResourceId());
        next.destroy();
        assertFalse("loading dismissed on destroy", ShadowDialog.getLatestDialog().isShowing());
        assertSame(screen, BaseApplication.getInstance().currentActivity());
        BaseApplication.getInstance().finishAllActivity();
        assertTrue(screen.isFinishing());
    }

    /** permissionsGranted once though both EasyPermissions paths fire; denial and a blocked location op refuse. */
    @Test
    public void permissionActivityGrantsOnceAndRefuses() throws Exception {
        Perm activity = Robolectric.buildActivity(Perm.class).setup().get();
        activity.ask(ACCESS_COARSE_LOCATION);
        Phone.answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, activity.granted);
        assertEquals(7, activity.code);
        activity.ask(ACCESS_COARSE_LOCATION);
        assertEquals("held: granted at once", 2, activity.granted);

        activity.ask(ACCESS_FINE_LOCATION);
        Phone.answer(activity, PackageManager.PERMISSION_DENIED);
        assertRefused(activity);

        blockLocationOp();
        activity.ask(ACCESS_COARSE_LOCATION);
        assertRefused(activity);
        activity.ask(ACCESS_FINE_LOCATION);
        Phone.answer(activity, PackageManager.PERMISSION_GRANTED);
        assertRefused(activity);
        assertEquals("a grant the app op blocks is refused", 2, activity.granted);
    }

    @Test
    public void permissionFragmentGrantsOnceAndRefuses() throws Exception {
        Paged host = Robolectric.buildActivity(Paged.class).setup().get();
        Frag fragment = add(host);
        fragment.ask(ACCESS_COARSE_LOCATION);
        Phone.answer(host, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, fragment.granted);

        fragment.ask(ACCESS_FINE_LOCATION);
        Phone.answer(host, PackageManager.PERMISSION_DENIED);
        assertRefused(host);

        blockLocationOp();
        fragment.ask(ACCESS_COARSE_LOCATION);
        assertRefused(host);
        fragment.ask(ACCESS_FINE_LOCATION);
        Phone.answer(host, PackageManager.PERMISSION_GRANTED);
        assertRefused(host);
        assertEquals("a grant the app op blocks is refused", 1, fragment.granted);
    }

    @Test
    public void fragmentAndListBases() throws Exception {
        Paged list = Robolectric.buildActivity(Paged.class).setup().get();
        Frag fragment = add(list);
        View view = fragment.getView();
        FragmentManager fm = list.getSupportFragmentManager();
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        assertSame("cached view", view, fragment.getView());
        assertEquals(2, fragment.inits);
        assertEquals(1, fragment.firstInits);

        RefreshLayout refresh = list.getMRefreshLayout();
        assertEquals(Arrays.asList(0), list.pages);
        pull(refresh, -400);
        assertEquals("only pull down before the first page", 1, list.pages.size());
        list.onLoad(10);
        pull(refresh, -400);
        assertTrue(refresh.isRefreshing());
        list.onLoad(10);
        assertFalse(refresh.isRefreshing());
        pull(refresh, -400);
        list.onLoad(9);
        pull(refresh, -400);
        assertEquals(Arrays.asList(0, 2, 3), list.pages);
        pull(refresh, 400);
        assertTrue(refresh.isRefreshing());
        // the spinner's settle animation ends on a drawn frame, which Robolectric does not draw
        Field settled = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        settled.setAccessible(true);
        ((Animation.AnimationListener) settled.get(refresh)).onAnimationEnd(null);
        assertEquals(Arrays.asList(0, 2, 3, 1), list.pages);
    }

    private static void pull(View view, int dy) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 100 + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100 + dy, 0));
    }

    private static void blockLocationOp() {
        shadowOf(Phone.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_FINE_LOCATION,
                Process.myUid(), Phone.app().getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    private static void assertRefused(Activity host) {
        Intent shown = shadowOf(host).getNextStartedActivity();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), shown == null ? null : shown.getComponent().getClassName());
    }

    private static Frag add(Paged host) {
        Frag fragment = new Frag();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    public static class Perm extends BasePermissionActivity {
        int granted, code;

        @Override protected int getViewId() { return R.layout.activity_base; }
        @Override protected void onGetIntent(Intent intent) { }
        @Override protected void init(Bundle state) { setTitleText("Perm"); }
        @Override protected void permissionsGranted(String[] perms, int requestCode) { granted++; code = requestCode; }

        void ask(String perm) { requiresPermission(new String[]{perm}, "why", 7); }
    }

    public static class Paged extends BaseListActivity {
        final List<Integer> pages = new ArrayList<>();

        @Override protected void onGetIntent(Intent intent) { }
        @Override public void getDataRequest() { pages.add(0); }
        @Override public void loadPageData(int page) { pages.add(page); }
        @Override public RecyclerView.Adapter<?> getAdapter() {
            return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
                @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
                @Override public int getItemCount() { return 0; }
            };
        }
    }

    public static class Frag extends BasePermissionFragment {
        int inits, firstInits, granted;

        @Override protected int getViewId() { return R.layout.activity_base; }
        @Override protected void init(Bundle state) { inits++; }
        @Override protected void firstInit(Bundle state) { firstInits++; }
        @Override protected void permissionsGranted(String[] perms) { granted++; }

        void ask(String perm) { requiresPermission(new String[]{perm}, "why"); }
    }
}
