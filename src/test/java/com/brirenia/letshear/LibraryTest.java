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
        Perm a = Robolectric.buildActivity(Perm.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.id.ll_title_bar, root.getChildAt(0).getId());
        assertEquals("Perm", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                a.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(ContextCompat.getColor(a, R.color.title_bar_color), a.getWindow().getStatusBarColor());

        a.showToast("one");
        Toast toast = ShadowToast.getLatestToast();
        a.showToast("two");
        assertSame("one toast reused", toast, ShadowToast.getLatestToast());
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, toast.getGravity());

        a.showLoading(false, false);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof DialogLoading && loading.isShowing());
        a.showLoading(false, true);
        assertFalse("the replaced loading is dismissed", loading.isShowing());
        loading = ShadowDialog.getLatestDialog();
        a.dismissLoading();
        assertFalse(loading.isShowing());

        // transitions and the activity stack (Robolectric draws no display cutout, so no notch margin here)
        a.startActivity(null, Paged.class);
        assertEquals(R.anim.slide_left_in, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
        ActivityController<Paged> next = Robolectric.buildActivity(Paged.class, shadowOf(a).getNextStartedActivity()).setup();
        Paged b = next.get();
        next.recreate();
        assertFalse("a rotated screen is destroyed, not finished", b.isFinishing());
        b = next.get();
        assertSame(b, BaseApplication.getInstance().currentActivity());
        b.showLoading(true, false);
        b.findViewById(R.id.rl_back).performClick();
        assertTrue(b.isFinishing());
        assertEquals(R.anim.slide_right_in, shadowOf(b).getPendingTransitionEnterAnimationResourceId());
        next.destroy();
        assertFalse("loading dismissed on destroy", ShadowDialog.getLatestDialog().isShowing());
        assertSame(a, BaseApplication.getInstance().currentActivity());
        BaseApplication.getInstance().finishAllActivity();
        assertTrue(a.isFinishing());
    }

    /** permissionsGranted once though both EasyPermissions paths fire; denial and a blocked location op refuse. */
    @Test
    public void permissionActivityGrantsOnceAndRefuses() throws Exception {
        Perm a = Robolectric.buildActivity(Perm.class).setup().get();
        a.ask(ACCESS_COARSE_LOCATION);
        Phone.answer(a, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, a.granted);
        assertEquals(7, a.code);
        a.ask(ACCESS_COARSE_LOCATION);
        assertEquals("held: granted at once", 2, a.granted);

        a.ask(ACCESS_FINE_LOCATION);
        Phone.answer(a, PackageManager.PERMISSION_DENIED);
        assertRefused(a);

        blockLocationOp();
        a.ask(ACCESS_COARSE_LOCATION);
        assertRefused(a);
        a.ask(ACCESS_FINE_LOCATION);
        Phone.answer(a, PackageManager.PERMISSION_GRANTED);
        assertRefused(a);
        assertEquals("a grant the app op blocks is refused", 2, a.granted);
    }

    @Test
    public void permissionFragmentGrantsOnceAndRefuses() throws Exception {
        Paged host = Robolectric.buildActivity(Paged.class).setup().get();
        Frag f = add(host);
        f.ask(ACCESS_COARSE_LOCATION);
        Phone.answer(host, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, f.granted);

        f.ask(ACCESS_FINE_LOCATION);
        Phone.answer(host, PackageManager.PERMISSION_DENIED);
        assertRefused(host);

        blockLocationOp();
        f.ask(ACCESS_COARSE_LOCATION);
        assertRefused(host);
        f.ask(ACCESS_FINE_LOCATION);
        Phone.answer(host, PackageManager.PERMISSION_GRANTED);
        assertRefused(host);
        assertEquals("a grant the app op blocks is refused", 1, f.granted);
    }

    @Test
    public void fragmentAndListBases() throws Exception {
        Paged list = Robolectric.buildActivity(Paged.class).setup().get();
        Frag f = add(list);
        View view = f.getView();
        FragmentManager fm = list.getSupportFragmentManager();
        fm.beginTransaction().detach(f).commitNow();
        fm.beginTransaction().attach(f).commitNow();
        assertSame("cached view", view, f.getView());
        assertEquals(2, f.inits);
        assertEquals(1, f.firstInits);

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
        Frag f = new Frag();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f;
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
