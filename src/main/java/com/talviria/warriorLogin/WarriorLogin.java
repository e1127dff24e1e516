/*
 * Runs a two-stage login behind one shared instance. The platform login chosen by loginType yields
 * a platform user id. That id is sent as the code to the game server, and the server's user id and
 * login time become the unified result. The requested type and the caller's callback are kept in
 * fields because the server stage runs in a nested callback and the analytics event needs the
 * type. The stored callback is cleared after a failure or a server reply, so a new login call
 * replaces whatever a pending one had stored.
 */
package com.talviria.warriorLogin;

import android.app.Activity;

import com.talviria.common.WarriorLoginType;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.WarriorGameServerLogin;
import com.talviria.gameServer.callbackInterface.WarriorGameServerLoginCallback;
import com.talviria.login.WarriorLoginCallBack;
import com.talviria.login.WarriorLoginResult;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * 统一登录
 */
public class WarriorLogin {


    /** 日志标识 */
    private static final String TAG = "WarriorLogin";

    /** 句柄 */
    private static WarriorLogin m_Inst;

    /** 当前登录方式 */
    private int m_CurrentLoginType;
    /** 登录统一回调函数 */
    private WarriorLoginCallBack<WarriorLoginUnifyResult> m_WarriorLoginCallBack;

    //获取单例
    public static WarriorLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorLogin();
        }
        return m_Inst;
    }

    /**
     * 拉起登录
     *
     * @param activity             Activity对象
     * @param loginType            登录方式: WarriorLoginType
     * @param warriorLoginCallBack 回调函数
     */
    public void login(Activity activity, int loginType, final WarriorLoginCallBack<WarriorLoginUnifyResult> warriorLoginCallBack) {
        // Stored before the platform call so that event2WarriorAnalytics can later label the login
        // type.
        m_CurrentLoginType = loginType;
        m_WarriorLoginCallBack = warriorLoginCallBack;
        // 平台登录
        WarriorGame.getInstance().login(activity, loginType, new WarriorLoginCallBack<WarriorLoginResult>() {
            @Override
            public void onSuccess(WarriorLoginResult result) {
                // 登录服务器
                loginGameServer(result.getUserId());
            }

            @Override
            public void onFailed(String msg) {
                // A platform failure ends the flow here without contacting the game server.
                m_WarriorLoginCallBack.onFailed(msg);
                m_WarriorLoginCallBack = null;
            }

            @Override
            public void onCancel() {
                m_WarriorLoginCallBack.onCancel();
            }
        });
    }

    /**
     * 游戏服务器登录
     *
     * @param userId 登录用户ID
     */
    private void loginGameServer(String userId) {
        // 设置参数
        Map<String, Object> params = new HashMap<>();
        // The platform user id is sent under the key code; the share and scene fields are always
        // sent as "0" on this path.
        params.put("code", userId);
        params.put("shareType", "0");
        params.put("shareFromUuid", "0");
        params.put("shareFromImage", "0");
        params.put("sceneId", "0");
        // 登录游戏服务器
        WarriorGameServerLogin.getInstance().login(params, new WarriorGameServerLoginCallback() {
            @Override
            public void onSuccess(String userId, String loginTime) {
                // 日志
                event2WarriorAnalytics(1);
                // 转换返回参数
                WarriorLoginUnifyResult warriorLoginUnifyResult = new WarriorLoginUnifyResult(userId, loginTime);
                m_WarriorLoginCallBack.onSuccess(warriorLoginUnifyResult);
                m_WarriorLoginCallBack = null;
            }

            @Override
            public void onFailed(String msg) {
                event2WarriorAnalytics(0);
                m_WarriorLoginCallBack.onFailed(msg);
                m_WarriorLoginCallBack = null;
            }
        });
    }

    /**
     * 登录数据 点
     *
     * @param state 状态
     */
    private void event2WarriorAnalytics(int state) {
        // Only the Facebook type gets its own label; every other login type is reported under the
        // second label.
        String loginType = m_CurrentLoginType == WarriorLoginType.Facebook ? "facebook" : "游客";
        Map<String, Object> params = new HashMap<>();
        params.put("login_type", loginType);
        params.put("login_result", state);
        WarriorAnalytics.getInstance().event("login", params);
    }
}
