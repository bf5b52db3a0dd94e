package com.brirenia.letshear;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brirenia.letshear.activity.CustomEqActivity;
import com.brirenia.letshear.activity.EQSettingActivity;
import com.brirenia.letshear.activity.MainActivity;
import com.brirenia.letshear.activity.SplashActivity;
import com.brirenia.letshear.utils.EQConstant;
import com.brirenia.letshear.utils.MapUtil;
import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.DspConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.List;

import earbud.StandInEarbud;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would and walks through it as a user taps: the launcher, the
 * permissions, the search, the connection to the stand-in earbud, a preset, the custom EQ.
 * Each screen it reaches is written to target/screens/. Run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    @Test
    public void run() throws Exception {
        Phone.install();
        StandInEarbud earbud = Phone.earbud();
        Phone.advertise();

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "1-splash");
        Phone.grantAsked(splash);
        // 3.1 s covers the splash's 3 s first-launch delay before MainActivity is taken from the
        // started intents.
        Phone.pass(3100);
        MainActivity main = Phone.next(splash, MainActivity.class).get();
        show(main, "2-main");
        Phone.grantAsked(main);

        main.findViewById(R.id.iv_setting).performClick();
        Phone.pass(3100);
        // The wait polls for connection state 512, which it treats as connected.
        Phone.waitFor("connected", 10000, () -> BeeProManager.getInstance(main).getConnState() == 512);
        show(main, "3-connected");
        Phone.waitFor("EQ settings", 5000, () -> shadowOf(main).peekNextStartedActivity() != null);
        EQSettingActivity eq = Phone.next(main, EQSettingActivity.class).get();
        RecyclerView list = eq.findViewById(R.id.rv_eq);
        // The EQ list must show 7 rows; row 2 is expected to send the jazz preset and row 6 to
        // open the custom EQ screen.
        Phone.waitFor("EQ list", 5000, () -> list.getAdapter() != null && list.getChildCount() == 7);
        show(eq, "4-eq-settings");

        list.getChildAt(2).performClick();
        received(earbud, EQConstant.Companion.getGAIN_JAZZ());
        show(eq, "5-preset-picked");

        list.getChildAt(6).performClick();
        Phone.waitFor("custom EQ", 5000, () -> shadowOf(eq).peekNextStartedActivity() != null);
        CustomEqActivity custom = Phone.next(eq, CustomEqActivity.class).get();
        show(custom, "6-custom-eq");
        View sliders = custom.findViewById(R.id.v_eq);
        // A tap at 5 % of the width on the top edge must set the first band to +6 with the other
        // nine at 0.
        touch(sliders, 0.05f, 0.0f);
        received(earbud, new double[]{6, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        show(custom, "7-slider-moved");
        custom.findViewById(R.id.btn_save_to_phone).performClick();
        // Hands the custom screen's result code and intent to the EQ screen's pending request, so
        // the EQ screen goes through the same save path as after a real return.
        shadowOf(eq).receiveResult(shadowOf(eq).getNextStartedActivityForResult().intent,
                shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());
        Phone.pass(600);
        show(eq, "8-custom-saved");
        earbud.stop();
    }

    /** Waits until the EQ the earbud last received decodes to the curve that was picked, and prints it. */
    private static void received(StandInEarbud earbud, double[] picked) throws Exception {
        // Blocks arrive asynchronously, so the test polls until the decoded gains equal the picked
        // array exactly.
        Phone.waitFor("the picked EQ at the earbud", 5000, () -> Arrays.equals(lastEq(earbud), picked));
        System.out.println("earbud received " + earbud.getEqBlocks().size() + " EQ blocks; the last decodes to "
                + Arrays.toString(lastEq(earbud)));
    }

    private static double[] lastEq(StandInEarbud earbud) {
        List<StandInEarbud.EqBlock> blocks = earbud.getEqBlocks();
        // Blocks are sent in pairs, so fewer than two means no full curve yet. The null return
        // makes Arrays.equals fail, and polling goes on.
        if (blocks.size() < 2) {
            return null;
        }
        // The second-to-last block is the first block of the last pair. It is decoded at 44100.
        byte[] payload = blocks.get(blocks.size() - 2).payload;
        byte[] in = new byte[8 + payload.length];
        // parseEq's header carries the payload length + 4 as a little-endian short at bytes 2–3,
        // e.g. 204 + 4 = 208.
        in[2] = (byte) (payload.length + 4);
        in[3] = (byte) ((payload.length + 4) >> 8);
        System.arraycopy(payload, 0, in, 8, payload.length);
        return MapUtil.Companion.roundingCollectionEle(new DspConfig().parseEq(in, 44100).Gain);
    }

    private static void touch(View view, float x, float y) {
        // Converts fractions of the view's size into pixels, so the touch lands in the same place
        // at any layout size.
        float px = view.getWidth() * x;
        float py = view.getHeight() * y;
        // A down and an up at the same point, 10 ms apart, form one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, px, py, 0));
    }

    private static void show(Activity activity, String name) throws Exception {
        // Prints the screen's name, its activity and whatever Phone.picture returns for the saved
        // picture.
        System.out.println("screen " + name + ": " + activity.getClass().getSimpleName()
                + " -> " + Phone.picture(activity, name));
    }
}
