/*
 * Drives the star-rating popup under Robolectric and checks what it shows, where it sends the
 * player and which rating states it reports. show() opens the popup on the test activity and keeps
 * the decor view's last child as m_View, so every later click and star check reads that view.
 * lit() turns the five star images into a string of '*' and '-' by the drawable each was created
 * from. ratingFlow uses three showings in order: OK with no star and then a three-star rating, a
 * five-star rating that opens the store page, and a cancel. states() then reads back the
 * star_evaluation states from the ThinkingAnalytics send logs.
 */
package com.talviria.starEvaluation;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.R;
import com.talviria.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WarriorStarEvaluationTest extends SdkTestBase {

    private static final int[] STARS = {R.id.warrior_star_img_star1, R.id.warrior_star_img_star2,
            R.id.warrior_star_img_star3, R.id.warrior_star_img_star4, R.id.warrior_star_img_star5};

    private View m_View;

    private void show() {
        WarriorStarEvaluation.getInstance().show(activity);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Takes the newest child of the decor view as the popup, which holds only while show()
        // adds the popup as the last child.
        m_View = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(View.VISIBLE, m_View.getVisibility());
    }

    private void click(int id) {
        m_View.findViewById(id).performClick();
    }

    private String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private String lit() {
        StringBuilder lit = new StringBuilder();
        for (int id : STARS) {
            int res = shadowOf(((ImageView) m_View.findViewById(id)).getDrawable()).getCreatedFromResId();
            lit.append(res == R.drawable.warrior_star_yellow ? '*' : '-');
        }
        return lit.toString();
    }

    @Test
    public void ratingFlow() {
        initSdk();
        show();
        // OK with no star picked gives the tips dialog and leaves the popup up.
        click(R.id.warrior_star_text_ok);
        assertEquals(activity.getString(R.string.warrior_starEvaluation_tips_title), dialogTitle());
        assertEquals(View.VISIBLE, m_View.getVisibility());

        click(R.id.warrior_star_img_star3);
        assertEquals("***--", lit());
        click(R.id.warrior_star_text_ok);
        assertEquals(activity.getString(R.string.warrior_starEvaluation_thanks_title), dialogTitle());
        assertEquals(View.INVISIBLE, m_View.getVisibility());

        show();
        // Each showing starts with no star lit, so the earlier three-star pick is not carried
        // over.
        assertEquals("-----", lit());
        click(R.id.warrior_star_img_star5);
        assertEquals("*****", lit());
        click(R.id.warrior_star_text_ok);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());

        show();
        click(R.id.warrior_star_text_cancel);
        assertEquals(View.INVISIBLE, m_View.getVisibility());
        // One "0" for each of the three showings, the two ratings after their showings, and "99"
        // for the cancel.
        assertEquals(List.of("0", "3", "0", "5", "0", "99"), states());
    }

    private static List<String> states() {
        List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThinkingAnalytics")) {
            if (item.msg.startsWith("send ")) {
                // Each send log is "send " followed by a JSON body whose data array holds a single
                // record, so only element 0 is read.
                JSONObject record = JSON.parseObject(item.msg.substring(5)).getJSONArray("data").getJSONObject(0);
                if ("star_evaluation".equals(record.getString("#event_name"))) {
                    states.add(record.getJSONObject("properties").getString("star_evaluation_state"));
                }
            }
        }
        return states;
    }
}
