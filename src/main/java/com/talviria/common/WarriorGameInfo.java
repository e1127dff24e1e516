/*
 * Tracks per-device play statistics: total play time, an LTV event list, two ad revenue totals, an
 * ad count and a first-purchase flag, kept as id/value text rows in a SQLite table and read back
 * by init. init must run once before the rest, since it starts the timer, sets the column and key
 * names every write uses, and loads saved values. Timer ticks, onPause and onDestroy add the time
 * since the last record to the total and save it. onPause stops ticks, and onResume measures the
 * pause so the next addition leaves it out. Most writes are queued on SQLiteThread.
 */
package com.talviria.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talviria.core.WarriorGame;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.thread.SQLiteThread;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 【玩家信息统计模块】
 * 功能：
 * 1.缓存玩家游戏时长（包含：进入游戏时长，进入游戏时间戳，生命周期时长）
 * 2.ltv事件收入缓存
 * 3.ad收益缓存
 * 4.首次内购记录
 * 5.创建角色时间戳缓存
 *
 */

public class WarriorGameInfo {

    private static final String TAG = "WarriorGameInfo";

    /**
     * Single shared instance, made on the first getInstance call; all the state below lives on it.
     */
    private static WarriorGameInfo m_Inst;

    // 缓存信息版本号
    private String m_Version = "3.1.1";

    // 生命周期初始时间戳
    private long m_LaunchTimeStamp = 0L;
    // 生命周期记录结束时间戳
    private long m_LifeCycleLastRecordTimeStamp = 0L;
    // 生命周期累计时长
    private long m_LifeCycleDuration;
    // 生命周期暂停累计时长
    private long m_LifeCyclePauseDuration;
    // 生命周期暂停最后记录时间戳
    private long m_LifeCyclePauseLastTimeStamp;
    // 暂停游戏Timer标志位（用于生命周期计算）
    private boolean m_IsPauseLifeCycleTimer = false;

    // 创建角色时间戳
    private long m_CreateRoleTimeStamp = 0L;
    // Ltv事件记录
    private String m_LtvEventRecord = "";
    // ad收益累计
    private double m_AdTotalRevenue = 0;
    // ad firebase收益累计
    private double m_AdTotalFirebaseEventRevenue = 0;
    // ad收益次数累计
    private int m_AdTotalNum = 0;
    // 首次内购记录
    private String m_FirstPurchaseRecord = "0";

    // ------------ SQL本地存储
    // sql表名
    private String m_DataTable = "warrior_game_info";
    // 字段数据
    private String[] m_DbFields = null;
    // key
    private String[] m_DataKeyList = null;

    // 初始化标志位
    private boolean m_IsInited;
    // activity
    private Activity m_BindActivity;

    public static WarriorGameInfo getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameInfo();
        }
        return m_Inst;
    }

    /**
     * 初始化调用
     */
    public void init(Activity activity) {
        // A second init returns here, so the timer is registered once and saved values are not
        // read again over the in-memory totals.
        if (m_IsInited) {
            Log.e(TAG, "重复初始化");
            return;
        }

        m_IsInited = true;

        // Kept as the context for opening the database.
        m_BindActivity = activity;

        // 注册计时器
        registerLifeCycleTimeLooper();

        // 本地存储初始化和读取
        createDataTable();
        // Runs after createDataTable because reading needs m_DbFields and m_DataKeyList; the first
        // timer tick comes a second after registration, once both are set.
        launchAndReadDataTable();
    }

    private void createDataTable() {
        createGameInfoDataTable();
    }

    /**
     * Sets the two column names and six row keys used by every read and write, then opens the
     * database and creates the table. The id column is varchar(30) and the value column
     * varchar(20), so every value, numbers included, is kept as text and parsed on load.
     */
    private void createGameInfoDataTable() {
        // 字段
        m_DbFields = new String[]{"id", "value"};
        // key
        m_DataKeyList = new String[]{"lifetime_duration", "ltv_event", "ad_total_revenue",
                "fb_ad_revenue", "ad_total_num", "first_purchase"};
        // 创建或打开sql
        WarriorSQLiteTools.getInstance().openOrCreateDatabase(m_BindActivity, WarriorSQLiteTools.DATABASE_NAME);
        // 创建表
        Map<String, String> fields = new HashMap<>();
        int index = 0;
        // id
        fields.put(m_DbFields[index], "varchar(30)");
        index++;
        // value
        fields.put(m_DbFields[index], "varchar(20)");
        // create
        WarriorSQLiteTools.getInstance().createDataTable(WarriorSQLiteTools.DATABASE_NAME, m_DataTable, fields);
    }

    /**
     * Both timestamps start at now, so time before this launch comes only from the saved total,
     * and getLaunchDurationTime counts from here.
     */
    private void launchAndReadDataTable() {
        // 记录时间戳
        m_LifeCycleLastRecordTimeStamp = System.currentTimeMillis();
        m_LaunchTimeStamp = System.currentTimeMillis();

        // 读取
        List<Map<String, String>> result = WarriorSQLiteTools.getInstance().queryData(WarriorSQLiteTools.DATABASE_NAME, m_DataTable, m_DbFields, null, null, null, null, null, null);
        // With no result the in-memory defaults stay: zero totals, an empty LTV record and
        // first-purchase flag "0".
        if (result == null)
            return;

        // Rows are matched on the id column against the six keys in turn, and a matched value
        // replaces the default; a row whose id matches no key is skipped. Numbers are parsed from
        // the stored text, e.g. "12.5" becomes 12.5 for ad_total_revenue.
        for (int index = 0; index < result.size(); index++) {
            Map<String, String> line = result.get(index);
            if (line.get(m_DbFields[0]).equals(m_DataKeyList[0])) {
                // 生命周期时长
                m_LifeCycleDuration = Long.valueOf(line.get(m_DbFields[1]));
                if (WarriorGame.getInstance().getDebugMode())
                    Log.e(TAG, "读取sql中的时长:" + m_LifeCycleDuration);
            } else if (line.get(m_DbFields[0]).equals(m_DataKeyList[1])) {
                // ltv事件
                m_LtvEventRecord = line.get(m_DbFields[1]);
                if (WarriorGame.getInstance().getDebugMode())
                    Log.e(TAG, "读取sql中的ltv事件记录：" + m_LtvEventRecord);
            } else if (line.get(m_DbFields[0]).equals(m_DataKeyList[2])) {
                // ad收入累计
                m_AdTotalRevenue = Double.parseDouble(line.get(m_DbFields[1]));
                if (WarriorGame.getInstance().getDebugMode())
                    Log.e(TAG, "读取sql中的广告累计收益：" + m_AdTotalRevenue);
            } else if (line.get(m_DbFields[0]).equals(m_DataKeyList[3])) {
                // ad firebase事件收入累计
                m_AdTotalFirebaseEventRevenue = Double.parseDouble(line.get(m_DbFields[1]));
                if (WarriorGame.getInstance().getDebugMode())
                    Log.e(TAG, "读取sql中的广告Total事件收益：" + m_AdTotalFirebaseEventRevenue);
            } else if (line.get(m_DbFields[0]).equals(m_DataKeyList[4])) {
                // ad次数累计
                m_AdTotalNum = Integer.parseInt(line.get(m_DbFields[1]));
                if (WarriorGame.getInstance().getDebugMode())
                    Log.e(TAG, "读取sql中的广告累积次数：" + m_AdTotalNum);
            } else if (line.get(m_DbFields[0]).equals(m_DataKeyList[5])) {
                // 首次内购记录
                m_FirstPurchaseRecord = line.get(m_DbFields[1]).toString();
                if (WarriorGame.getInstance().getDebugMode())
                    Log.e(TAG, "读取sql中的首次内购记录：" + m_FirstPurchaseRecord);
            }
        }

    }

    /**
     * 注册生命周期统计计时器
     */
    private void registerLifeCycleTimeLooper() {
        // Built on the Looper of the thread that calls init, so that thread needs one. Ticks from
        // the Timer's own thread are handed here, so the duration is added and saved on the init
        // thread.
        Handler _lifeHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                calLifeCycleDuration();
                cacheLifeCycleDuration2Local();
            }
        };

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // While paused the tick sends nothing, so the paused span is not added in
                // ten-second steps; onResume measures it instead.
                if (m_IsPauseLifeCycleTimer)
                    return;

                Message msg = new Message();
                msg.what = 1;
                _lifeHandler.sendMessage(msg);
            }
        };
        // First tick one second after init, then one every ten seconds.
        timer.schedule(task, 1000, 10000);

    }

    /**
     * 存储生命周期时长到本地
     */
    private void cacheLifeCycleDuration2Local() {
        // Only queues the write: the action reads m_LifeCycleDuration when it runs, so any
        // addition made before then is what gets saved under the lifetime_duration id.
        SQLiteThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                Map<String, String> field = new HashMap<>();
                field.put(m_DbFields[0], m_DataKeyList[0]);
                field.put(m_DbFields[1], String.valueOf(m_LifeCycleDuration));
                WarriorSQLiteTools.getInstance().replaceData(WarriorSQLiteTools.DATABASE_NAME, m_DataTable, field);
            }
        });

        if (WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "存储生命周期时长到本地:" + m_LifeCycleDuration);
    }

    /**
     * 计算暂停生命周期时长
     */
    private void calLifeCyclePauseDuration() {
        // Span from the onPause stamp to now; it overwrites, rather than adds to, any pause span
        // calLifeCycleDuration has not yet used.
        m_LifeCyclePauseDuration = System.currentTimeMillis() - m_LifeCyclePauseLastTimeStamp;
    }

    /**
     * 计算生命周期时长（ms级）
     */
    public void calLifeCycleDuration() {

        // Adds the time since the last record, minus a pending paused span, to the total. Example:
        // record at 0, onPause at 5000 adds 5000 and stamps the pause at 5000; onResume at 65000
        // sets the pause span to 60000; a tick at 70000 gives 70000 - 5000 - 60000 = 5000, so the
        // total is 10000.
        long curTimeStamp = System.currentTimeMillis();
        long duration = curTimeStamp - m_LifeCycleLastRecordTimeStamp;

        if (m_LifeCyclePauseDuration > 0) {
            duration -= m_LifeCyclePauseDuration;
            // Cleared once used, so the same pause is taken off only once.
            m_LifeCyclePauseDuration = 0;
        }

        m_LifeCycleDuration += duration;
        // Moving the mark to now keeps each interval from being counted twice.
        m_LifeCycleLastRecordTimeStamp = curTimeStamp;
        if (WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "当前时长:" + m_LifeCycleDuration);

    }

    /**
     * 重新激活调用
     */
    public void onResume() {

        if (!m_IsInited)
            return;

        // Only a resume that follows onPause measures a pause; without the flag there is no pause
        // stamp to measure from.
        if (m_IsPauseLifeCycleTimer) {
            calLifeCyclePauseDuration();
        }
        m_IsPauseLifeCycleTimer = false;

        if (WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "onResume");
    }

    /**
     * 暂停时调用
     */
    public void onPause() {

        if (!m_IsInited)
            return;

        // Set first, so no timer tick adds time while the app is paused.
        m_IsPauseLifeCycleTimer = true;

        if (WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "onPause");

        // 记录时长
        calLifeCycleDuration();
        cacheLifeCycleDuration2Local();
        // Stamped just after the addition, so the pause span starts where the counted time ended.
        m_LifeCyclePauseLastTimeStamp = System.currentTimeMillis();
    }

    public void onDestroy() {

        if (!m_IsInited)
            return;

        // Any exception from the final addition or from queueing the save is logged instead of
        // thrown.
        try {
            calLifeCycleDuration();
            cacheLifeCycleDuration2Local();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    // -- get & set

    private void isResetData() {
    }

    /**
     * 获取游戏生命周期时长（分钟）
     */
    public long getLifetimeDurationWithMinute() {
        // Brings the total up to now first, then keeps whole minutes only: 119999 ms gives 1.
        calLifeCycleDuration();
        return m_LifeCycleDuration / 1000 / 60;
    }

    /**
     * 获取游戏生命周期时长（秒）
     */
    public long getLifetimeDurationWithSec() {
        calLifeCycleDuration();
        // Same update, then truncated to whole seconds: 1999 ms gives 1.
        return m_LifeCycleDuration / 1000;
    }

    /**
     * 获取游戏进入距今时长（秒）
     */
    public long getLaunchDurationTime() {
        // Counts from this launch only, paused time included, and is never saved.
        return (System.currentTimeMillis() - m_LaunchTimeStamp) / 1000;
    }

    /**
     * 获取版本号
     */
    public String getVersion() {
        return m_Version;
    }

    /**
     * 设置创建角色时间戳
     */
    public void setCreateRoleTimeStamp(long timeStamp) {
        // Held in memory only, with no table row, so it is 0 after each launch until set.
        m_CreateRoleTimeStamp = timeStamp;
    }

    /**
     * 获取角色创建时间戳
     */
    public long getCreateRoleTimeStamp() {
        return m_CreateRoleTimeStamp;
    }

    /**
     * 获取ltv事件记录
     */
    public String getLtvEventRecord() {
        return m_LtvEventRecord;
    }

    /**
     * 插入ltv事件
     */
    public void insertLtvEvent(String eventName) {
        // Names are comma-joined with no leading comma: inserting a then b gives "a,b". A repeated
        // name is appended again.
        if (m_LtvEventRecord.equals("")) {
            m_LtvEventRecord += eventName;
        } else {
            m_LtvEventRecord += ",";
            m_LtvEventRecord += eventName;
        }

        // 存储到本地
        SQLiteThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                Map<String, String> field = new HashMap<>();
                field.put(m_DbFields[0], m_DataKeyList[1]);
                field.put(m_DbFields[1], m_LtvEventRecord);
                WarriorSQLiteTools.getInstance().replaceData(WarriorSQLiteTools.DATABASE_NAME, m_DataTable, field);
            }
        });

        if (WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "存储LTV事件到本地:" + m_LtvEventRecord);
    }

    /**
     * 获取广告收益累计
     */
    public double getAdTotalRevenue() {
        return m_AdTotalRevenue;
    }

    /**
     * 累加ad累使收益
     */
    public void addAdTotalRevenue(double revenue) {
        // The in-memory total changes at once, so getAdTotalRevenue sees it before the save runs.
        m_AdTotalRevenue += revenue;

        // DB存储
        SQLiteThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                Map<String, String> field = new HashMap<>();
                field.put(m_DbFields[0], m_DataKeyList[2]);
                // The decimal value is cut to 6 decimals, never rounded up: 0.3 is stored as
                // 0.300000. The value saved is the one held when the queued action runs.
                BigDecimal bigDecimal = BigDecimal.valueOf(m_AdTotalRevenue).setScale(6, RoundingMode.DOWN);
                String revenueStr = bigDecimal.toString();
                field.put(m_DbFields[1], revenueStr);
                WarriorSQLiteTools.getInstance().replaceData(WarriorSQLiteTools.DATABASE_NAME, m_DataTable, field);
            }
        });

        if (WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "存储广告累计收益到本地:" + m_AdTotalRevenue);
    }

    /**
     * 获取广告次数累计
     */
    public int getAdTotalNum() {
        return m_AdTotalNum;
    }

    /**
     * 累计广告次数
     */
    public void addAdTotalNum(int num) {
        m_AdTotalNum += num;

        // Written on the calling thread, not queued on SQLiteThread like the revenue totals.
        Map<String, String> field = new HashMap<>();
        field.put(m_DbFields[0], m_DataKeyList[4]);
        field.put(m_DbFields[1], String.valueOf(m_AdTotalNum));
        WarriorSQLiteTools.getInstance().replaceData(WarriorSQLiteTools.DATABASE_NAME, m_DataTable, field);
        if (WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "存储广告累计次数到本地:" + m_AdTotalNum);
    }

    /**
     * 获取首次内购记录，标志位
     */
    public String getFirstPurchaseRecord() {
        return m_FirstPurchaseRecord;
    }

    /**
     * 设置首次内购记录
     */
    public void setFirstPurchaseRecord(String eventName) {
        // The flag becomes "1" whatever eventName holds; before any saved purchase it is "0".
        // Written on the calling thread.
        m_FirstPurchaseRecord = "1";

        Map<String, String> field = new HashMap<>();
        field.put(m_DbFields[0], m_DataKeyList[5]);
        field.put(m_DbFields[1], m_FirstPurchaseRecord);
        WarriorSQLiteTools.getInstance().replaceData(WarriorSQLiteTools.DATABASE_NAME, m_DataTable, field);
        if (WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "存储首次内购记录到本地:" + m_FirstPurchaseRecord);
    }

    /**
     * 获取累计firebase广告收益
     */
    public double getAdTotalFirebaseEventRevenue() {
        return m_AdTotalFirebaseEventRevenue;
    }

    /**
     * 清零收益统计
     */
    public void clearFirebaseTotalRevenue() {
        // Zeroes only the fb_ad_revenue total, leaving ad_total_revenue as it is; the queued write
        // stores it as 0.000000.
        m_AdTotalFirebaseEventRevenue = 0;

        SQLiteThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                Map<String, String> field = new HashMap<>();
                field.put(m_DbFields[0], m_DataKeyList[3]);
                BigDecimal bigDecimal = BigDecimal.valueOf(m_AdTotalFirebaseEventRevenue).setScale(6, RoundingMode.DOWN);
                String revenueStr = bigDecimal.toString();
                field.put(m_DbFields[1], revenueStr);
                WarriorSQLiteTools.getInstance().replaceData(WarriorSQLiteTools.DATABASE_NAME, m_DataTable, field);
            }
        });
    }

    /**
     * 累计firebase广告收益
     */
    public void addFirebaseTotalRevenue(double revenue) {
        // Kept apart from ad_total_revenue and saved under fb_ad_revenue, cut to six decimals like
        // that total, e.g. 0.1234567 is stored as 0.123456.
        m_AdTotalFirebaseEventRevenue += revenue;

        // DB存储
        SQLiteThread.getInstance().addHandler(new com.talviria.thread.Handler() {
            @Override
            public void action() {
                Map<String, String> field = new HashMap<>();
                field.put(m_DbFields[0], m_DataKeyList[3]);
                BigDecimal bigDecimal = BigDecimal.valueOf(m_AdTotalFirebaseEventRevenue).setScale(6, RoundingMode.DOWN);
                String revenueStr = bigDecimal.toString();
                field.put(m_DbFields[1], revenueStr);
                WarriorSQLiteTools.getInstance().replaceData(WarriorSQLiteTools.DATABASE_NAME, m_DataTable, field);
            }
        });

        if (WarriorGame.getInstance().getDebugMode())
            Log.e(TAG, "存储total事件累计收益到本地:" + m_AdTotalFirebaseEventRevenue);
    }
}
