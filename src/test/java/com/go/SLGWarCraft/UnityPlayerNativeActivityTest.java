/*
 * Robolectric tests drive UnityPlayerActivity both through an ActivityController and through the
 * static entry points on UnityPlayerNativeActivity. They then read the outcome from ShadowLog,
 * where the UnityPlayer stub logs under "Unity" and the OutFace stub logs under "OutFace".
 * freshProcess resets the activity's static flags before each test. launch() resolves the real
 * launcher intent and runs the activity up to resumed. SDK answers and UI-thread work come back as
 * main-looper posts, so tests idle the looper, or run single tasks, before they assert. metaData()
 * edits the package info in place, and the activity reads those edits on its next lookup.
 */
package com.go.SLGWarCraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's scripts (the static entry points) and the channel SDK's answers against the launcher
 * activity, and reads what reached Unity ("Unity" log) and the SDK ("OutFace" log).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {
    /**
     * Robolectric's application; its package manager and system services are the shadowed ones the
     * tests adjust.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by launch(), so tests that pause, resume or reconfigure must launch first.
     */
    private ActivityController<UnityPlayerActivity> controller;

    /** The app's statics outlive each test: start every test as a fresh process would. */
    @Before
    public void freshProcess() throws Exception {
        // The flags are static, hence the null receiver. A flag left true would leak into the next
        // test: isEnterGame from loginLostInGamePromptsARestart would make
        // failedInitOrLoginReportsSdkLoginFail show a restart dialog.
        for (String name : new String[] {"isOutInited", "mIsSoundSystemInited", "isEnterGame"}) {
            Field field = UnityPlayerNativeActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        // Reset with the flags, as a time left over from an earlier test could fall inside the
        // three-second pay window.
        UnityPlayerNativeActivity.lastClickTime = 0;
    }

    private UnityPlayerActivity launch() {
        // Goes through the manifest's launch intent instead of naming the class, so the launcher
        // entry is checked too. setup() runs create, start, postCreate, resume and visible.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(UnityPlayerActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(UnityPlayerActivity.class, launcher).setup();
        return controller.get();
    }

    private Bundle metaData() {
        // The live meta-data Bundle of the shadow package info: puts and removes here change what
        // the activity reads afterwards, within the same test.
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // Messages of every level, in logging order. ShadowLog keeps them for the whole test
        // unless a test clears it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The messages sent to Unity's scripts, as object.method(text). */
    private static List<String> unity() {
        List<String> messages = logs("Unity");
        // Keeps only object.method(text) lines. Engine calls the stub logs under the same tag,
        // such as "pause" or "injectEvent ...", are dropped, while
        // "UISystem.CheckExitBoxCallback(0)" stays.
        messages.removeIf(m -> !m.matches("\\w+\\.\\w+\\(.*\\)"));
        return messages;
    }

    private static void idle() {
        // Runs every task due now on the main looper without moving the clock, so delayed posts
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsUnityFullScreenAndStartsTheChannelSdk() {
        UnityPlayerActivity activity = launch();

        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UnityPlayerNativeActivity.MyCrashHandler);
        List<String> sdk = logs("OutFace");
        // The first four SDK calls must come in this order during launch. init may come anywhere
        // later, hence contains.
        assertEquals(Arrays.asList("setDebug false", "outInitLaunch", "outOnCreate", "callBack"), sdk.subList(0, 4));
        assertTrue(sdk.contains("init YOUR_CP_ID YOUR_GAME_ID 部落传奇"));
        // The default shadow network counts as connected, so launch shows no no-network prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The WeChat OpenSDK logs this under its own tag when the share helper is built, which
        // shows the helper got the WX_APP_ID meta-data value.
        assertTrue(logs("MicroMsg.PaySdk.WXFactory").contains("createWXAPI, appId = YOUR_WX_APP_ID, checkSignature = true"));
    }

    @Test
    public void onChannelMzwTheSdkStartsTwoSecondsLater() {
        // With channel a-mzw the SDK start is delayed, so the launch alone leaves OutFace silent.
        metaData().putString("DC_CHANNEL", "a-mzw");
        launch();
        assertTrue(logs("OutFace").isEmpty());

        // Moves the paused clock on by exactly 2000 ms, which runs the delayed start.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(logs("OutFace").contains("outInitLaunch"));
    }

    @Test
    public void withoutNetworkADialogOffersSettings() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is only connecting counts as unavailable.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(UnityPlayerNativeActivity.isNetworkAvailable(context));
        // null means no active network at all, which is what launch sees and why it shows the
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(null);

        UnityPlayerActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络未连接,请设置网络", shadowOf(dialog).getMessage());
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The button's click is delivered through the dialog's handler, hence idle() before the
        // started activity is read. The result is the system settings screen, opened for result
        // with request code 0.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());
        assertEquals(0, settings.requestCode);
    }

    @Test
    public void sdkLoginEndsInLoginSuccess() throws Exception {
        launch();
        // SdkLogin posts its work; idle() runs it and then the stub's posted loginback.
        UnityPlayerNativeActivity.SdkLogin();
        idle();

        assertTrue(logs("OutFace").contains("login myself"));
        // Each unity() call rebuilds the list from ShadowLog, so both calls see the same messages.
        String success = unity().get(unity().size() - 1);
        // 36 hex digits and dashes match the UUID session id the OutFace stub makes; "guest" is
        // the stub's fixed name.
        assertTrue(success, success.matches("InitialUI\\.SdkLoginSuccess\\([-0-9a-f]{36}\\|guest\\)"));
    }

    @Test
    public void failedInitOrLoginReportsSdkLoginFail() throws Exception {
        UnityPlayerActivity activity = launch();
        UnityPlayerNativeActivity.SdkLogin();
        shadowOf(Looper.getMainLooper()).runOneTask(); // aSdkLogin asks the SDK to init
        // Calls the activity's SDK callback by hand with status "2" while the stub's own
        // initback("0") is still queued, so the failure path runs first.
        activity.outCallback.initback("2");
        assertEquals("InitialUI.SdkLoginFail(2)", unity().get(unity().size() - 1));
        assertEquals("网络异常，请检查网络连接！", ShadowToast.getTextOfLatestToast());

        // A failed loginback before isEnterGame is set only reports SdkLoginFail(2) again.
        activity.outCallback.loginback("", "", "2", "myself");
        // Advances 100 ms so that short delayed posts run as well as the ones due now.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("InitialUI.SdkLoginFail(2)", unity().get(unity().size() - 1));
        assertNull("no restart before entering the game", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginLostInGamePromptsARestart() throws Exception {
        UnityPlayerActivity activity = launch();
        // Sets the isEnterGame flag, so the same failed loginback now leads to a restart prompt
        // instead of only a Unity message.
        UnityPlayerNativeActivity.SetIsEnterGame();
        activity.outCallback.loginback("", "", "2", "myself");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("游戏即将重启！"));
        // 确认 runs restartGame, which ends the process: not clicked in the test JVM.
        assertEquals("确认", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void sdkPayHandsTheOrderToTheSdkOncePerThreeSeconds() throws Exception {
        launch();
        // A uid that isn't an int drops that pay only; the app and the next pay go on.
        UnityPlayerNativeActivity.SdkPay("u7", "gold", "6", "order0", "https://pay.example/notify");
        // order1 is the first valid pay and goes through. order2 comes within three seconds of it
        // and is dropped, so exactly one pay line is logged.
        UnityPlayerNativeActivity.SdkPay("7", "gold", "6", "order1", "https://pay.example/notify");
        UnityPlayerNativeActivity.SdkPay("7", "gold", "6", "order2", "https://pay.example/notify");
        idle();

        List<String> pays = logs("OutFace");
        pays.removeIf(m -> !m.startsWith("pay "));
        // Each line is order, notify url, money and goods name, in the order the stub prints them.
        assertEquals(Arrays.asList("pay order1 https://pay.example/notify 6 gold"), pays);
    }

    @Test
    public void sdkSubmitUserInfoReachesOutInGame() {
        launch();
        // The info string reaches outInGame unchanged.
        UnityPlayerNativeActivity.SdkSubmitUserInfo("role=1");
        idle();
        assertTrue(logs("OutFace").contains("outInGame role=1"));
    }

    @Test
    public void quitSendsStoredUserInfoThenQuitsExceptOnQihoo() {
        UnityPlayerActivity activity = launch();
        // GetUserInfo only stores the string; it reaches the SDK as outInGame on the next quit
        // that calls outQuit.
        UnityPlayerNativeActivity.GetUserInfo("role=2");
        // On channel w-a-qihoo the quit request doesn't reach outQuit.
        metaData().putString("DC_CHANNEL", "w-a-qihoo");
        UnityPlayerNativeActivity.SdkRequestQuit();
        idle();
        assertFalse(logs("OutFace").contains("outQuit"));

        metaData().putString("DC_CHANNEL", "a-downjoy");
        UnityPlayerNativeActivity.SdkRequestQuit();
        idle();
        List<String> sdk = logs("OutFace");
        // The stored info is sent just before outQuit.
        assertEquals(Arrays.asList("outInGame role=2", "outQuit"), sdk.subList(sdk.size() - 2, sdk.size()));
        // The OutFace stub's outQuit finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitBoxIsReportedOnRequestAndAfterLaunchOnceSoundIsReady() {
        // Sound is marked ready before launch, so the launch itself reports the exit box, exactly
        // once.
        UnityPlayerNativeActivity.SoundSystemInitFinish();
        launch();
        List<String> exitBox = unity();
        exitBox.removeIf(m -> !m.startsWith("UISystem.CheckExitBoxCallback"));
        assertEquals(Arrays.asList("UISystem.CheckExitBoxCallback(0)"), exitBox);

        // After the clear only CheckHasExitBox's own report remains. It answers within the call,
        // as no idle follows.
        ShadowLog.clear();
        UnityPlayerNativeActivity.CheckHasExitBox();
        assertEquals(Arrays.asList("UISystem.CheckExitBoxCallback(0)"), unity());
    }

    @Test
    public void wxShareReachesTheSdkAndTheNextResumeReportsIt() {
        launch();
        UnityPlayerNativeActivity.SoundSystemInitFinish();
        UnityPlayerNativeActivity.ShareTextToWX("hello");
        // The OpenSDK takes the request, then refuses it: WeChat is not installed here.
        assertTrue(logs("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(m -> m.startsWith("sendReq")));
        assertFalse(UnityPlayerNativeActivity.IsWXInstalled());

        // Two resumes after one share: the success is reported on the first resume and not again.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(1, Collections.frequency(unity(), "UISystem.ShareWXSuccess()"));
    }

    @Test
    public void pauseAndResumeReachUnityOnceSoundIsReady() {
        launch();
        // Before SoundSystemInitFinish, pause and resume send nothing to Unity's scripts.
        controller.pause().resume();
        assertTrue(unity().isEmpty());

        UnityPlayerNativeActivity.SoundSystemInitFinish();
        controller.pause().resume();
        // Each step sends the sound message before the game message, pause first and then resume.
        assertEquals(Arrays.asList("SoundSystem.OnSoundPause()", "GameSystem.OnCustomApplicationPause(pause)",
                "SoundSystem.OnSoundResume()", "GameSystem.OnCustomApplicationPause(resume)"), unity());
    }

    @Test
    public void lifecycleReachesTheSdk() {
        UnityPlayerActivity activity = launch();
        // Clears launch's own SDK calls, so only these later steps are checked.
        ShadowLog.clear();
        controller.pause().stop().restart().resume().newIntent(new Intent("next"));
        shadowOf(activity).callOnActivityResult(0, 0, null);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        controller.pause().stop().destroy();

        List<String> sdk = logs("OutFace");
        // Keeps each message's first word, as some messages carry an argument such as the intent
        // or the configuration.
        sdk.replaceAll(m -> m.split(" ")[0]);
        assertTrue(sdk.toString(), sdk.containsAll(Arrays.asList("outOnPause", "outOnStop", "outRestart",
                "outOnStart", "outOnResume", "outNewIntent", "outActivityResult", "outConfigurationChanged", "outDestroy")));
        // The configuration change also reaches the engine through the player view.
        assertTrue(logs("Unity").stream().anyMatch(m -> m.startsWith("configurationChanged")));
    }

    @Test
    public void inputAndFocusReachTheUnityPlayer() {
        UnityPlayerActivity activity = launch();
        ShadowLog.clear();
        // KeyEvent(0, "x", 0, 0) is an ACTION_MULTIPLE event carrying characters. With key down,
        // key up, touch and hover that makes five events, each injected into the player once.
        activity.dispatchKeyEvent(new KeyEvent(0, "x", 0, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
        activity.onWindowFocusChanged(true);

        List<String> engine = logs("Unity");
        assertEquals(5, engine.stream().filter(m -> m.startsWith("injectEvent")).count());
        assertTrue(engine.contains("windowFocusChanged true"));
    }

    @Test
    public void assetBundlesAreCopiedWithOrWithoutDataClass() throws Exception {
        launch();
        File root = context.getExternalFilesDir(null);
        // The paused executor holds the AsyncTask work until runAll, so copying happens at a known
        // point. idle() then delivers the results posted back to the main thread.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);

        // false copies only ArtRes: the count is 1 and no DataClass folder appears.
        UnityPlayerNativeActivity.startCopyAssetBundles(false);
        executor.runAll();
        idle();
        assertEquals(Arrays.asList("PlatformInterfaces.ReportAssetBundleCount(1)",
                "PlatformInterfaces.ReportCopyAnAssetBundle(ArtRes/artres.unity3d)",
                "PlatformInterfaces.CopyAssetBundleFinish(succeed)"), unity());
        // Bundles land under the app's external files directory, keeping their ArtRes or DataClass
        // subfolder.
        assertTrue(new File(root, "ArtRes/artres.unity3d").isFile());
        assertFalse(new File(root, "DataClass").exists());

        ShadowLog.clear();
        UnityPlayerNativeActivity.startCopyAssetBundles(true);
        executor.runAll();
        idle();
        // true adds DataClass, so the count becomes 2.
        assertEquals("PlatformInterfaces.ReportAssetBundleCount(2)", unity().get(0));
        assertTrue(new File(root, "DataClass/dataclass.unity3d").isFile());
    }

    @Test
    public void splashShowsWhenExtraSplashIsSetAndClosesItself() {
        UnityPlayerActivity activity = launch();
        UnityPlayerNativeActivity.SoundSystemInitFinish();
        UnityPlayerNativeActivity.startSplashActivity();
        // This pause comes from starting the splash.
        controller.pause();
        assertTrue("the splash's own pause is not a sound pause", unity().isEmpty());

        Intent splashIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        assertFalse(splash.isFinishing());
        // Advances exactly SPLASH_TIME, the delay SplashActivity posts its finish with.
        ShadowLooper.idleMainLooper(SplashActivity.SPLASH_TIME, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());

        // With the Extra_Splash key gone, the same call starts nothing.
        metaData().remove("Extra_Splash");
        UnityPlayerNativeActivity.startSplashActivity();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appFactsComeFromTheManifest() {
        launch();
        assertEquals("1.0.0", UnityPlayerNativeActivity.getAppVersion());
        assertEquals("a-downjoy", UnityPlayerNativeActivity.getChannel());
        // The Extra_Splash meta-data reads as the int 1 here.
        assertEquals(1, UnityPlayerNativeActivity.getExtraSplash());

        // A null versionName falls back to "0.0.0".
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = null;
        assertEquals("0.0.0", UnityPlayerNativeActivity.getAppVersion());
    }

    @Test
    public void startDownloadOpensTheUrl() {
        UnityPlayerActivity activity = launch();
        // StartDownload posts its work; idle() runs it before the started intent is read.
        UnityPlayerNativeActivity.StartDownload("https://download.example/game.apk");
        idle();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://download.example/game.apk", view.getDataString());
    }

    @Test
    public void crashIsReportedWhileStorageIsMountedThenHandedOn() {
        UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before launch, so the activity's crash handler can pass each crash on to it;
        // both crashes below arrive here.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            launch();
            UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Storage is not mounted yet, so nothing goes to DCAgent, yet the crash is still
            // handed on.
            crashHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("unmounted"));
            assertTrue(logs("DCAgent").isEmpty());

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            crashHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("mounted"));
            String report = logs("DCAgent").get(0);
            // The report's title is unKnowError. Its text begins with the exception's toString and
            // then carries device details such as Android.MODEL.
            assertTrue(report, report.startsWith("unKnowError: java.lang.IllegalStateException: mounted"));
            assertTrue(report, report.contains("at Android.MODEL("));
            assertEquals(2, handedOn.size());
        } finally {
            // Restores the JVM-wide default handler, which launch replaced, so later tests keep
            // the runner's own handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
