/*
 * Checks the small square ad overlay: its placement in pixels at xhdpi, the URL its touch opens,
 * and its hide state. It also checks that an empty conversion URL makes init add no view. The
 * overlay is found as the last child of the activity's content view, right after init.
 */
package com.talviria.littleSquareAd;

import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talviria.SdkTestBase;
import com.talviria.example.ExampleStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WarriorLittleSquareAdTest extends SdkTestBase {

    @Test
    @Config(qualifiers = "xhdpi")
    public void overlayShowsWithDpMarginsAndTouchOpensConversionUrl() {
        // The advertising id service must be installed before initSdk so the id is read at
        // start-up.
        ExampleStart.installAdvertisingIdService(activity.getApplication());
        initSdk();
        WarriorLittleSquareAd ad = WarriorLittleSquareAd.getInstance();
        boolean[] clicked = {false};
        ad.setAdListener(() -> clicked[0] = true);
        ad.init(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Init appends the overlay as the last child of the content view, hidden until show().
        ViewGroup box = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.INVISIBLE, box.getVisibility());

        // At xhdpi one dp is two pixels. The 10 and 20 dp margins become 20 and 40 px, and the 160
        // by 192 px box is 80 by 96 dp.
        ad.show(Gravity.LEFT | Gravity.BOTTOM, 10, 0, 0, 20);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, lp.gravity);
        assertEquals(160, lp.width);
        assertEquals(192, lp.height);
        assertEquals(20, lp.leftMargin);
        assertEquals(40, lp.bottomMargin);
        assertEquals(View.VISIBLE, box.getVisibility());

        // The touch, on the main thread, gives the URL the advertising id read at start-up.
        String gaid = launchAdvertisingId();
        // A down event at (5, 5) on the first child counts as a click.
        box.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(clicked[0]);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertFalse(gaid.isEmpty());
        assertEquals("https://conversion.example/click?advertising_id=" + gaid, intent.getDataString());

        ad.hide();
        assertEquals(View.INVISIBLE, box.getVisibility());
    }

    @Test
    public void withoutConversionUrlNothingIsAdded() throws Exception {
        initSdk();
        // The empty conversion URL is set after initSdk but before the overlay's init.
        setGameConfig("warrior_littleAd_conversion_url", "");
        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();

        WarriorLittleSquareAd.getInstance().init(activity);
        WarriorLittleSquareAd.getInstance().show(Gravity.TOP, 0, 0, 0, 0);
        assertEquals(children, content.getChildCount());
        // show() only logs that the overlay was not initialised, and no activity is started.
        assertTrue(logged("WarriorLittleSquareAd", "未初始化(show)"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
