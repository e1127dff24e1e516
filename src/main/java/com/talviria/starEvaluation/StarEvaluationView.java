/*
 * Drives a five-star rating overlay placed over an activity's window, where tapping star n fills
 * stars 1 to n and OK acts on that count. With no star chosen, OK shows a prompt dialog and the
 * overlay stays open; one to four stars show a thank-you dialog, and five stars open the store
 * page. In both of those cases the choice is logged and the overlay hides. Cancel logs state 99
 * and hides. Every show resets the selection to zero and logs state 0, so the "star_evaluation"
 * event records opens, ratings and cancels under one "state" key.
 */
package com.talviria.starEvaluation;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talviria.R;
import com.talviria.common.WarriorUtil;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.util.HashMap;
import java.util.Map;

public class StarEvaluationView implements View.OnClickListener {
    private View        m_ContentView ;
    /**
     * Five star images in on-screen order; index i holds star i + 1.
     */
    private ImageView[] m_StarList;
    private boolean     m_IsInited  = false;
    private Activity    m_BindAct;
    /**
     * Number of stars chosen, from 0 to 5, where 0 means none yet.
     */
    private int         m_SelectIndex = 0;

    /**
     * Builds the view on the decor view of the activity passed in. Later calls with the same
     * activity reuse that view; a call with another activity builds it again there.
     */
    private void init(Activity bindAct){
        if(m_IsInited && bindAct == m_BindAct){
            return;
        }
        m_IsInited = true;
        m_ContentView = LayoutInflater.from(bindAct).inflate(R.layout.warrior_star_evaluation_view, null);
        // The view is added to the decor view, so it sits above the activity's content.
        ViewGroup vg = (ViewGroup)bindAct.getWindow().getDecorView();
        vg.addView(m_ContentView);

        m_StarList = new ImageView[5];
        m_StarList[0] = m_ContentView.findViewById(R.id.warrior_star_img_star1);
        m_StarList[1] = m_ContentView.findViewById(R.id.warrior_star_img_star2);
        m_StarList[2] = m_ContentView.findViewById(R.id.warrior_star_img_star3);
        m_StarList[3] = m_ContentView.findViewById(R.id.warrior_star_img_star4);
        m_StarList[4] = m_ContentView.findViewById(R.id.warrior_star_img_star5);

        for(int i=0; i<5; ++i){
            m_StarList[i].setOnClickListener(this);
        }

        TextView textOk = m_ContentView.findViewById(R.id.warrior_star_text_ok);
        TextView textCancel = m_ContentView.findViewById(R.id.warrior_star_text_cancel);

        textOk.setOnClickListener(this);
        textCancel.setOnClickListener(this);
        m_ContentView.setOnClickListener(this);
    }
    public void show(Activity bindAct){
        init(bindAct);
        // m_BindAct is updated only after init, so init compares the new activity with the one
        // from the previous show.
        m_BindAct = bindAct;
        m_SelectIndex = 0;
        onChangeStarSrc(0);
        sendEvent(0);
        m_ContentView.setVisibility(View.VISIBLE);
    }
    public void hide(){
        m_ContentView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.warrior_star_img_star1){
            onChangeStarSrc(1);
        }
        else if(id == R.id.warrior_star_img_star2){
            onChangeStarSrc(2);
        }
        else if(id == R.id.warrior_star_img_star3){
            onChangeStarSrc(3);
        }
        else if(id == R.id.warrior_star_img_star4){
            onChangeStarSrc(4);
        }
        else if(id == R.id.warrior_star_img_star5){
            onChangeStarSrc(5);
        }
        else if(id == R.id.warrior_star_text_ok){
            // The count is still 0 if no star has been tapped since show reset it; the overlay
            // stays open here.
            if(m_SelectIndex == 0){
                popSystemTips(R.string.warrior_starEvaluation_tips_title, R.string.warrior_starEvaluation_tips_content);
                return;
            }
            if(m_SelectIndex <= 4){
                popSystemTips(R.string.warrior_starEvaluation_thanks_title, R.string.warrior_starEvaluation_thanks_content);
            }
            else{
                WarriorUtil.GotoStorePage(m_BindAct);
            }

            // The event carries the star count as text, e.g. state "3" for three stars.
            sendEvent(m_SelectIndex);
            this.hide();
        }
        else if(id == R.id.warrior_star_text_cancel){
            // 99 marks a cancel, set apart from the 0 to 5 counts.
            sendEvent(99);
            this.hide();
        }
    }

    /**
     * For index 3, i = 0, 1 and 2 are below 3 and turn yellow while i = 3 and 4 turn grey; index 0
     * greys all five.
     */
    private void onChangeStarSrc(int index){
        m_SelectIndex = index;
        for(int i=0; i<m_StarList.length; ++i){
            if(i<index){
                m_StarList[i].setImageResource(R.drawable.warrior_star_yellow);
            }else{
                m_StarList[i].setImageResource(R.drawable.warrior_star_grey);
            }
        }
    }
    private void popSystemTips(int titleID, int subTextID){
        // The dialog belongs to m_BindAct, and its OK button has no listener, so it only
        // dismisses.
        AlertDialog.Builder adb = new AlertDialog.Builder(m_BindAct);
        adb.setTitle(titleID)
                .setMessage(subTextID)
                .setPositiveButton(
                        R.string.warrior_starEvaluation_ok, null
                ).show();
    }

    private void sendEvent(int index){
        Map<String, Object> params = new HashMap<>();
        params.put("state", String.valueOf(index));
        WarriorAnalytics.getInstance().event("star_evaluation", params);
    }
}
