/*
 * Hosts the Unity player full screen inside a native activity, hands it input, focus and lifecycle
 * events, and links game-side static calls to the OutFace SDK and a share helper. The game calls
 * static entry points such as SdkLogin, SdkPay, SdkSubmitUserInfo and SdkRequestQuit, which post
 * codes to the static UIHandler. The handler calls aSdkLogin or aSdkPay, which mark a pending
 * action in initFromLogin or initFromPay and call out.init. The initback callback then runs that
 * action once the status is "0". Results go back to Unity through UnitySendMessage. Almost all
 * state is static and needs onCreate to set activityInstance and InitSDK to set out before the
 * game calls in.
 */
package com.go.SLGWarCraft;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dataeye.DCAgent;
import com.unity3d.player.UnityPlayer;

import fly.fish.aidl.CallBackListener;
import fly.fish.aidl.OutFace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Most members are static so the game can reach them without an instance, and they share one
 * process-wide copy of the flags below.
 */
public class UnityPlayerNativeActivity extends NativeActivity {
    /**
     * Message codes for UIHandler.handleMessage; Constant_Init falls straight through to break and
     * does nothing.
     */
    public static final int Constant_Init = 0;
    public static final int Constant_Login = 1;
    public static final int Constant_Pay = 2;
    public static final int Constant_Submit_User_Info = 3;
    public static final int Constant_Quit_Game = 4;

    /**
     * Assigned first thing in onCreate; getChannel, getExtraSplash, restartGame and the share
     * methods dereference it, so they must not run before onCreate.
     */
    public static UnityPlayerNativeActivity activityInstance;
    protected UnityPlayer mUnityPlayer;

    /**
     * Gates only the "xxsg" log lines; the other Log.w calls print whether or not it is set.
     */
    static boolean showLog = false;
    /**
     * Set by SoundSystemInitFinish; until then onPause and onResume send no sound or pause
     * messages, and the launch callback does not push the exit-box result to Unity.
     */
    private static boolean mIsSoundSystemInited = false;
    /**
     * Set just before the splash activity starts so that the one onPause it causes skips the pause
     * messages; onPause clears it again afterwards.
     */
    private boolean mSplashRequestPause = false;

    /**
     * Filled in by the outInitLaunch callback and reported as "1" or "0" to
     * UISystem.CheckExitBoxCallback.
     */
    private static boolean hasExitBox;

    /**
     * Assigned only inside InitSDK; every static SDK call below dereferences it, so InitSDK must
     * have run before the game calls in.
     */
    private static OutFace out;
    public OutFace.FlyFishSDK outCallback = null;
    /**
     * Looked up by reflection in onCreate; if OutFace has no such method it stays null and
     * onConfigurationChanged skips the SDK call.
     */
    private static Method configurationChangedMethod = null;
    /**
     * Created when the class loads, with no explicit Looper, so it runs on the looper of the
     * thread that first loads this class.
     */
    private static Handler uiHandler = new UIHandler();
    /**
     * Records the status of the last init callback: true after "0", false after any other status.
     */
    private static boolean isinit = false;
    private static boolean isEnterGame = false;
    /**
     * Guards InitSDK so its setup runs once per process, and gates every lifecycle forward to out.
     */
    private static boolean isOutInited = false;
    /**
     * Pending-action markers read by initback; if both are set, the login runs before the pay, and
     * each is cleared once handled, whether init succeeds or fails.
     */
    static boolean initFromLogin = false;
    static boolean initFromPay = false;

    /**
     * Pay parameters held between aSdkPay and initback; each accepted pay request overwrites them.
     */
    static String mOrderGo;
    static String mPayNotifyURL;
    static String mGoodsName;
    static String mPrice;

    /**
     * These four values are passed to every out.init call, from login, pay and the launch callback
     * alike.
     */
    private static String cpid = "YOUR_CP_ID";
    private static String gameid = "YOUR_GAME_ID";
    private static String gamekey = "YOUR_GAME_KEY";
    private static String gamename = "部落传奇";
    /**
     * Latest user info stored by GetUserInfo and sent through outInGame just before a quit
     * request; it starts as "", not null.
     */
    private static String uInfo = "";
    /**
     * Checked in loginback: when true, a successful login clears it and shows the restart dialog.
     */
    private boolean needRestart = false;

    //-------------微信--------
    private WXShareHelper mShareHelper = null;

    /**
     * Set by both share methods; the next onResume after the sound system is ready reports
     * ShareWXSuccess and clears it, so returning to the game counts as a share.
     */
    private static boolean hasShared = false;

    /**
     * Reads WX_APP_ID from the application meta-data; if the package lookup fails the helper is
     * built with "". It uses activityInstance, so it has to run after onCreate assigns it.
     */
    private void InitWxShare() {
        String wxAPP_ID = "";
        PackageManager pm = activityInstance.getPackageManager();
        try {
            wxAPP_ID = pm.getApplicationInfo(activityInstance.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("WX_APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mShareHelper = new WXShareHelper(wxAPP_ID, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must come first because getChannel and InitWxShare, called later in this method, read
        // the static instance.
        activityInstance = this;

        try {
            // Resolved once here; onConfigurationChanged reuses the Method object instead of
            // looking it up each time.
            configurationChangedMethod = OutFace.class.getDeclaredMethod("outConfigurationChanged", Configuration.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            System.out.println("configurationChangedMethod Load failed");
        }

        // Window features have to be requested before the content is set up, so this sits ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Passing null stops the NativeActivity from claiming the window surface, which leaves
        // drawing to the UnityPlayer view set as content below.
        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGB_565);

        mUnityPlayer = new UnityPlayer(this);
        // The player setting defaults to true when absent, so the status bar is hidden unless the
        // setting turns it off.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // The handler's constructor captures the current default handler before this call replaces
        // it, so crashes are still passed on to it.
        Thread.setDefaultUncaughtExceptionHandler(new MyCrashHandler());

        // For channel "a-mzw" SDK setup is delayed by 2000 ms through a Handler on this thread;
        // every other channel sets up at once.
        if ("a-mzw".equals(getChannel())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InitSDK();
                }
            }, 2000);
        } else {
            InitSDK();
        }

        // Only warns; setup above has already been started whether or not a network is present.
        checkNetwork();

        InitWxShare();

    }

    /**
     * True only when an active network exists and is CONNECTED; no active network gives null and
     * so false.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * The settings button starts the system settings screen with request code 0, whose result
     * reaches onActivityResult; the exit button ends the process. The check is not repeated when
     * the user comes back.
     */
    public void checkNetwork() {
        if (!isNetworkAvailable(this)) {
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage("网络未连接,请设置网络");
            ab.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            });
            ab.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });
            ab.show();
        }
    }

    /**
     * Posts System.exit to the UI thread of the current Unity activity, so the process ends only
     * when that thread runs the task.
     */
    void QuitGame() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        });
    }

    /**
     * Does not log in directly: it marks a pending login and re-runs out.init, and initback
     * performs the login when the status is "0".
     */
    public static void aSdkLogin() throws RemoteException {
        if (showLog)
            Log.w("xxsg", "aSdkLogin::isinit: " + isinit);
        initFromLogin = true;
        out.init(cpid, gameid, gamekey, gamename);
    }

    /**
     * Dropped silently when isValidHits rejects it. Accepted requests save the pay fields and
     * re-run out.init, and initback then calls out.pay with them.
     */
    public static void aSdkPay(int uid, String goodsName, String price, String orderGo, String payNotifyURL) throws RemoteException {
        if (isValidHits()) {
            mGoodsName = goodsName;
            mPrice = price;
            mOrderGo = orderGo;
            mPayNotifyURL = payNotifyURL;
            initFromPay = true;
            out.init(cpid, gameid, gamekey, gamename);
        }
    }

    /**
     * Accepts a call only if more than 3000 ms have passed since the last accepted one.
     * lastClickTime starts at 0, so the first call passes; calls at t and t+2500 ms accept only
     * the first, and a call at t+3500 ms is accepted.
     */
    protected static boolean isValidHits() {
        boolean isValidHit = false;
        if (System.currentTimeMillis() - lastClickTime > 3000) {
            lastClickTime = System.currentTimeMillis();
            isValidHit = true;
        }
        return isValidHit;
    }

    protected static long lastClickTime;

    /**
     * Sent straight to the SDK on the calling thread; UIHandler calls this for
     * Constant_Submit_User_Info.
     */
    public static void aSdkSubmitUserInfo(String userInfo) {
        Log.w("userinfo", "uInfo: " + userInfo);
        out.outInGame(userInfo);
    }

    /**
     * Entry point for the game: it only queues Constant_Login, so the SDK work runs later on the
     * handler's thread.
     */
    public static void SdkLogin() throws RemoteException {
        if (showLog)
            Log.w("xxsg", "unity call SdkLogin()");
        Message msg = new Message();
        msg.what = Constant_Login;
        uiHandler.sendMessage(msg);
    }

    public static void SdkPay(String uid, String goodsName, String price, String orderGo, String payNotifyURL) throws RemoteException {
        Message msg = new Message();
        msg.what = Constant_Pay;
        // Element order must match the indices 0 to 4 read in the Constant_Pay case of UIHandler.
        String[] params = {uid, goodsName, price, orderGo, payNotifyURL};
        msg.obj = params;
        uiHandler.sendMessage(msg);
    }

    public static void SdkSubmitUserInfo(String userInfo) {
        Message msg = new Message();
        msg.what = Constant_Submit_User_Info;
        msg.obj = userInfo;
        uiHandler.sendMessage(msg);
    }

    /**
     * Only stores the string; it is sent to the SDK when a quit is handled.
     */
    public static void GetUserInfo(String userInfo) {
        uInfo = userInfo;
    }

    /**
     * For channel "w-a-qihoo" no quit message is posted, so the quit request does nothing there.
     */
    public static void SdkRequestQuit() {
        Log.w("xxbl", "4444444444444444444");
        if (!"w-a-qihoo".equals(getChannel())) {
            Log.w("xxbl", "555555555");
            Message msg = new Message();
            msg.what = Constant_Quit_Game;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * param is the "session|name" string built in loginback.
     */
    public static void LoginSuccess(String param) {
        UnityPlayer.UnitySendMessage("InitialUI", "SdkLoginSuccess", param);
    }

    public static void LoginFail(String code) {
        UnityPlayer.UnitySendMessage("InitialUI", "SdkLoginFail", code);
    }

    /**
     * Lets the game ask for the exit-box result later if it was not pushed when the launch
     * callback ran.
     */
    public static void CheckHasExitBox() {
        UnityPlayer.UnitySendMessage("UISystem", "CheckExitBoxCallback", hasExitBox?"1":"0");
    }


    public static void SetIsEnterGame() {
        isEnterGame = true;
    }

    /**
     * Each lifecycle forward below is skipped until InitSDK has set isOutInited.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isOutInited) {
            out.outOnStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isOutInited) {
            out.outOnStop(this);
        }
    }


    /**
     * The flag is set before sharing so the next onResume reports success.
     */
    public static void ShareTextToWX(String text) {
        hasShared = true;
        activityInstance.mShareHelper.ShareTextToWX(text);
    }

    /**
     * Reads the helper made by InitWxShare, so it needs onCreate to have finished.
     */
    public static boolean IsWXInstalled() {
        return activityInstance.mShareHelper.IsWXInstalled();
    }

    public static void ShareWebpageToWX(String url, String title, String text) {
        hasShared = true;
        activityInstance.mShareHelper.ShareWebpageToWX(url, title, text);
    }

    public static void SoundSystemInitFinish() {
        mIsSoundSystemInited = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The game's pause messages are sent before the player itself is paused.
        if (mIsSoundSystemInited && !mSplashRequestPause) {
            UnityPlayer.UnitySendMessage("SoundSystem", "OnSoundPause", "");
            UnityPlayer.UnitySendMessage("GameSystem", "OnCustomApplicationPause", "pause");
        }

        mUnityPlayer.pause();
        // Cleared on every pause, so only the pause caused by the splash launch is skipped.
        mSplashRequestPause = false;

        if (isOutInited) {
            out.outOnPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player resumes before the resume messages are sent to it.
        mUnityPlayer.resume();

        if (mIsSoundSystemInited) {
            UnityPlayer.UnitySendMessage("SoundSystem", "OnSoundResume", "");
            UnityPlayer.UnitySendMessage("GameSystem", "OnCustomApplicationPause", "resume");

            // Reported only when the sound system is ready; otherwise the flag stays set until a
            // later resume.
            if (hasShared) {
                UnityPlayer.UnitySendMessage("UISystem", "ShareWXSuccess", "");
                hasShared = false;
            }
        }

        if (isOutInited) {
            out.outOnResume(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The player is shut down before the activity's own teardown and before the SDK is told.
        mUnityPlayer.quit();
        super.onDestroy();

        if (isOutInited) {
            out.outDestroy(this);
        }
    }

    /**
     * Out 表现
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (isOutInited) {
            out.outRestart(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isOutInited) {
            out.outNewIntent(this, intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isOutInited) {
            out.outActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * The SDK is reached through the reflected method, and a failed invoke is only printed, so a
     * configuration change never fails here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);

        if (isOutInited) {
            if (configurationChangedMethod != null) {
                try {
                    configurationChangedMethod.invoke(out, newConfig);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * ACTION_MULTIPLE events go straight to Unity; other key events go through normal dispatch,
     * which reaches onKeyDown and onKeyUp and injects them there.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each key and motion handler returns whatever Unity returns from injectEvent.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Starts a new CopyAssetBundleTask with the flag as its argument on each call.
     */
    public static void startCopyAssetBundles(boolean includeDataClass) {

        new CopyAssetBundleTask().execute(includeDataClass);
    }

    /**
     * Setup runs in this order: build the result callback, get the OutFace instance, start launch
     * with a listener, forward onCreate, register the callback, then set isOutInited. The launch
     * listener calls out.init on result 0, and its result arrives in initback.
     */
    public void InitSDK() {
        if (!isOutInited) {

            outCallback = new OutFace.FlyFishSDK() {

                @Override
                public void loginback(String session, String name, String status, String customstring) throws RemoteException {

                    if (showLog)
                        Log.w("xxsg", "loginback: " + status);

                    Log.w("huawei", "loginback: " + 0 + status);

                    if ("0".equals(status)) {
                        String param = session + "|" + name;
                        LoginSuccess(param);
                        Log.w("huawei", "loginback: " + 1 + status);
                        if (needRestart) {
                            Log.w("huawei", "loginback: " + 2 + status);
                            needRestart = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.w("huawei", "loginback: " + 3);
                                    dialog();
                                }
                            }, 100);
                        }
                    } else {
                        Log.w("huawei", "loginback: " + 4 + status);
                        LoginFail(status);
                        if ("2".equals(status)) {
                            Log.w("huawei", "loginback: " + 5 + status);
                            if (isEnterGame) {
                                Log.w("huawei", "loginback: " + 6 + status);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.w("huawei", "loginback: " + 7);
                                        dialog();
                                    }
                                }, 100);
                            }
                        }
                    }

                }

                // The dialog has only a confirm button, which dismisses it and calls restartGame.
                protected void dialog() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayerNativeActivity.this);
                    builder.setMessage("\t\t\t\t\t\t\t\t\t\t   游戏即将重启！");
                    builder.setTitle("\t                   提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            restartGame();
                        }
                    });
                    builder.create().show();
                }

                @Override
                public void payback(String session, String status, String suggestsum, String chargetype, String order, String customstring) throws RemoteException {

                    if (showLog)
                        Log.w("xxsg", "payback: " + status);

                }

                @Override
                public void initback(String status) throws RemoteException {

                    if (showLog)
                        Log.w("xxsg", "initback: " + status);

                    if ("0".equals(status)) {
                        isinit = true;

                        if (showLog)
                            Log.w("xxsg", "initback, initFromLogin: " + initFromLogin + ", initFromPay: " + initFromPay);

                        if (initFromLogin) {
                            initFromLogin = false;
                            if ("a-papa".equals(getChannel()) || "a-tencent".equals(getChannel())) {
                                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        out.login(activityInstance, "myself", gamekey);
                                    }
                                });
                            } else {
                                out.login(activityInstance, "myself", gamekey);
                            }
                        }

                        if (initFromPay) {
                            initFromPay = false;
                            out.pay(activityInstance, mOrderGo, mPayNotifyURL, mPrice, mGoodsName, "", gamekey);
                        }

                    } else {
                        isinit = false;
                        if (initFromLogin) {
                            initFromLogin = false;
                            LoginFail(status);
                        }
                        if (initFromPay) {
                            initFromPay = false;
                        }

                        if ("2".equals(status)) {
                            Toast toast = Toast.makeText(activityInstance, "网络异常，请检查网络连接！", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }


                }

                @Override
                public void queryback(String order, String status, String money, String customstring) throws RemoteException {

                    if (showLog)
                        Log.w("xxsg", "queryback: " + status);

                }
            };

            out = OutFace.getInstance(this);
            out.setDebug(false);

            out.outInitLaunch(this, false, new CallBackListener() {

                @Override
                public void callback(int resultcode, boolean isExitWindow) {

                    hasExitBox = isExitWindow;
                    Log.w("xxbl", "out.outInitLaunch::callback111111111: " + isExitWindow);

                    Log.w("xxbl", "out.outInitLaunch::callback222222222222222: " + mIsSoundSystemInited);
                    if (mIsSoundSystemInited) {
                        Log.w("xxbl", "out.outInitLaunch::callback3333333333333: " + hasExitBox);
                        UnityPlayer.UnitySendMessage("UISystem", "CheckExitBoxCallback", hasExitBox?"1":"0");
                    }

                    if (showLog)
                        Log.w("xxsg", "out.outInitLaunch::callback: " + resultcode);

                    // Only result 0 goes on to SDK init; any other result leaves init to a later
                    // login or pay call.
                    if (resultcode == 0) {
                        out.init(cpid, gameid, gamekey, gamename);
                    }
                }
            });
            out.outOnCreate(this);
            out.callBack(outCallback, gamekey);
            isOutInited = true;
        }

    }

    public static void startSplashActivity() {
        activityInstance._startSplashActivity();
    }


    /**
     * Adds three frames of class "Android", holding model, release and fingerprint, with line -1,
     * to the end of the trace. For example, a 10-frame trace becomes 13. It reports the text
     * through DCAgent only when external storage is mounted, then always hands the crash to the
     * earlier default handler.
     */
    class MyCrashHandler implements UncaughtExceptionHandler {
        private final static String TAG = "XXSG";
        private UncaughtExceptionHandler defaultUEH;

        public MyCrashHandler() {
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            StackTraceElement[] trace = ex.getStackTrace();
            // append device info to the reported stack trace
            StackTraceElement[] trace2 = new StackTraceElement[trace.length + 3];
            System.arraycopy(trace, 0, trace2, 0, trace.length);
            trace2[trace.length + 0] = new StackTraceElement("Android", "MODEL", android.os.Build.MODEL, -1);
            trace2[trace.length + 1] = new StackTraceElement("Android", "VERSION", android.os.Build.VERSION.RELEASE, -1);
            trace2[trace.length + 2] = new StackTraceElement("Android", "FINGERPRINT", android.os.Build.FINGERPRINT, -1);
            ex.setStackTrace(trace2);
            ex.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                DCAgent.reportError("unKnowError", stacktrace);
            }
            defaultUEH.uncaughtException(thread, ex);
        }
    }


    /**
     * For channel "a-tencent" this calls InitSDK again, which the isOutInited guard makes a no-op
     * after the first run. The splash starts only when Extra_Splash is above 0, and
     * mSplashRequestPause stops the pause that follows from sending pause messages.
     */
    public void _startSplashActivity() {
        if ("a-tencent".equals(getChannel())) {
            InitSDK();
        }
        if (getExtraSplash() > 0) {
            Intent splashIntent = new Intent(UnityPlayerNativeActivity.this, SplashActivity.class);
            mSplashRequestPause = true;
            startActivity(splashIntent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Schedules an RTC alarm 100 ms ahead that starts this activity class in a new task, then ends
     * the process. FLAG_CANCEL_CURRENT with request code 123456 replaces any pending intent left
     * by an earlier restart.
     */
    public static void restartGame() {
        Log.w("huawei", "loginback: " + 8);
        Intent mStartActivity = new Intent(activityInstance, activityInstance.getClass());

        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(activityInstance, mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);


        AlarmManager mgr = (AlarmManager) activityInstance.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        Log.w("huawei", "loginback: " + 9);
        System.exit(0);
        Log.w("huawei", "loginback: " + 10);
    }

    /**
     * Returns "" if the package lookup fails. If the DC_CHANNEL key is missing, Bundle.getString
     * gives null, which the literal-first equals checks treat as no match.
     */
    public static String getChannel() {
        String channel = "";
        PackageManager pm = activityInstance.getPackageManager();
        try {
            channel = pm.getApplicationInfo(activityInstance.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("DC_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * getInt yields 0 when the Extra_Splash key is missing, so no extra splash is shown.
     */
    public static int getExtraSplash() {
        int extraSplash = 0;
        PackageManager pm = activityInstance.getPackageManager();
        try {
            extraSplash = pm.getApplicationInfo(activityInstance.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("Extra_Splash");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return extraSplash;
    }

    /**
     * Runs each queued request from the game's static entry points, one message at a time, in the
     * order they were posted.
     */
    private static class UIHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constant_Init:
                    break;
                case Constant_Login:
                    if (showLog)
                        Log.w("xxsg", "handleMessage switch case Constant_Login:");
                    try {
                        aSdkLogin();
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    break;
                case Constant_Pay: {
                    String[] params = (String[]) msg.obj;
                    // A null or non-numeric uid drops this pay request before it reaches aSdkPay.
                    int iUid;
                    try {
                        iUid = Integer.parseInt(params[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        break;
                    }
                    String goodsName = params[1];
                    String price = params[2];
                    String orderGo = params[3];
                    String payNotifyURL = params[4];
                    try {
                        aSdkPay(iUid, goodsName, price, orderGo, payNotifyURL);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case Constant_Submit_User_Info:

                    // The string is passed on as is; aSdkSubmitUserInfo also logs it.
                    String userInfo = (String) msg.obj;
                    aSdkSubmitUserInfo(userInfo);

                    break;
                case Constant_Quit_Game:

                    Log.w("xxbl", "aSdkLogin::isinit:777777777777777777777777 " + isinit);
                    // uInfo starts as "", so this sends it even when GetUserInfo was never called;
                    // only a null stored by GetUserInfo skips it.
                    if (uInfo != null) {
                        out.outInGame(uInfo);
                    }


                    // Quitting is left to the SDK; the process is not ended here.
                    out.outQuit(activityInstance);


                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A null or empty versionName becomes "0.0.0"; any exception during lookup is swallowed and
     * the result stays "".
     */
    public static String getAppVersion() {
        String versionName = "";
        try {
            PackageManager pm = activityInstance.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activityInstance.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                versionName = "0.0.0";
            }
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * Opens the URL with ACTION_VIEW on the UI thread, so whichever installed app handles that URI
     * performs the download.
     */
    public static void StartDownload(final String url) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                UnityPlayer.currentActivity.startActivity(intent);
            }
        });
    }

}
