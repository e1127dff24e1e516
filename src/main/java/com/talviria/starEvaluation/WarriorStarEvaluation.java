/*
 * Shared entry point that creates one StarEvaluationView on the first show and passes each show
 * and hide to it; hide needs show to have run first, because m_UIView is only set there.
 */
package com.talviria.starEvaluation;

import android.app.Activity;

public class WarriorStarEvaluation {
    private static WarriorStarEvaluation m_Inst = null;
    private         StarEvaluationView   m_UIView;
    private         boolean              m_IsInited = false;

    public static WarriorStarEvaluation getInstance(){
        if(m_Inst == null){
            m_Inst = new WarriorStarEvaluation();
        }
        return m_Inst;
    }
    private void init(Activity bindAct){
        if(m_IsInited){
            return;
        }
        m_UIView = new StarEvaluationView();
        m_IsInited = true;
    }
    public void show(Activity bindAct){
        this.init(bindAct);
        m_UIView.show(bindAct);
    }
    public void hide(){
        m_UIView.hide();
    }
}
