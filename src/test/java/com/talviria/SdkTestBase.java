package com.talviria;

import android.app.Activity;

import com.talviria.core.WarriorGame;
import com.talviria.example.ExampleStart;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubserver.GameServerStub;

import static org.junit.Assert.assertTrue;

/**
 * Shared set-up: the SDK's singletons outlive a test inside Robolectric's sandbox, so each test
 * starts from fresh ones, with the game server stand-in running.
 */
public abstract class SdkTestBase {

    private static List<Class<?>> s_SingletonClasses;

    protected Activity activity;

    @Before
    public void resetSdk() throws Exception {
        GameServerStub.start();
        for (Class<?> c : singletonClasses()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        ShadowLog.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Starts the SDK the way the host activity does, with the shipped game config. */
    protected void initSdk() {
        WarriorGame.getInstance().setDebugMode(true);
        WarriorGame.getInstance().init(activity, R.xml.warrior_game_config);
    }

    /** Overrides one game config value after init, as another shipped config would give it. */
    @SuppressWarnings("unchecked")
    protected static void setGameConfig(String key, String value) throws Exception {
        Field f = WarriorGame.class.getDeclaredField("m_GameConfigParams");
        f.setAccessible(true);
        ((java.util.Map<String, String>) f.get(WarriorGame.getInstance())).put(key, value);
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds. Then lets the HTTP
     * thread finish the handler that made it hold: the SDK's callbacks run there and clear the
     * call's state after calling back, so the next call must not start before.
     */
    protected static void await(BooleanSupplier condition) {
        loopUntil(condition);
        CountDownLatch idle = new CountDownLatch(1);
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                idle.countDown();
            }
        });
        loopUntil(() -> idle.getCount() == 0);
    }

    private static void loopUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The advertising id that the launch read off the main thread, once its ThinkingData user_set
     * has been sent.
     */
    protected String launchAdvertisingId() {
        await(() -> ExampleStart.launchUserSet(activity) != null);
        return ExampleStart.launchUserSet(activity).getJSONObject("properties").getString("gaid_or_idfa");
    }

    /** Whether any log line under the tag contains the text. */
    protected static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private static List<Class<?>> singletonClasses() throws Exception {
        if (s_SingletonClasses == null) {
            Path root = Path.of(ClassLoader.getSystemResource("stubserver/GameServerStub.class").toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                s_SingletonClasses = files.map(p -> root.relativize(p).toString())
                        .filter(n -> n.endsWith(".class") && !n.startsWith("stubserver"))
                        .map(n -> n.substring(0, n.length() - 6).replace('/', '.'))
                        .map(SdkTestBase::load)
                        .collect(Collectors.toList());
            }
        }
        return s_SingletonClasses;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, SdkTestBase.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
