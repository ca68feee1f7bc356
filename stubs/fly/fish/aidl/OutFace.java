/*
 * Stand-in for the channel's sign-in and billing SDK, which is not rebuilt. Every call is logged
 * under the tag "OutFace"; answers are posted to the main looper, never made inside the call. Init
 * and launch succeed, login signs in a guest with a new session id, and pay always answers unpaid.
 */
package fly.fish.aidl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.UUID;

public class OutFace {
    private static final String TAG = "OutFace";
    private static OutFace instance;
    private FlyFishSDK sdk;

    public interface FlyFishSDK {
        void loginback(String session, String name, String status, String customstring) throws RemoteException;

        void payback(String session, String status, String suggestsum, String chargetype, String order, String customstring) throws RemoteException;

        void initback(String status) throws RemoteException;

        void queryback(String order, String status, String money, String customstring) throws RemoteException;
    }

    private interface Answer {
        void run() throws RemoteException;
    }

    public static synchronized OutFace getInstance(Context context) {
        if (instance == null) {
            instance = new OutFace();
        }
        return instance;
    }

    private void answer(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    answer.run();
                } catch (RemoteException e) {
                    Log.e(TAG, "answer failed", e);
                }
            }
        });
    }

    public void setDebug(boolean debug) {
        Log.i(TAG, "setDebug " + debug);
    }

    public void outInitLaunch(Activity activity, boolean landscape, final CallBackListener listener) {
        Log.i(TAG, "outInitLaunch");
        answer(new Answer() {
            @Override
            public void run() {
                listener.callback(0, false);
            }
        });
    }

    public void callBack(FlyFishSDK sdk, String key) {
        Log.i(TAG, "callBack");
        this.sdk = sdk;
    }

    public void init(String cpid, String gameid, String gamekey, String gamename) {
        Log.i(TAG, "init " + cpid + " " + gameid + " " + gamename);
        answer(new Answer() {
            @Override
            public void run() throws RemoteException {
                sdk.initback("0");
            }
        });
    }

    public void login(Activity activity, final String customstring, String key) {
        Log.i(TAG, "login " + customstring);
        final String session = UUID.randomUUID().toString();
        answer(new Answer() {
            @Override
            public void run() throws RemoteException {
                sdk.loginback(session, "guest", "0", customstring);
            }
        });
    }

    public void pay(Activity activity, final String order, String notifyUrl, final String money, String goodsName, final String customstring, String key) {
        Log.i(TAG, "pay " + order + " " + notifyUrl + " " + money + " " + goodsName);
        answer(new Answer() {
            @Override
            public void run() throws RemoteException {
                sdk.payback("", "1", money, "", order, customstring);
            }
        });
    }

    public void outInGame(String info) {
        Log.i(TAG, "outInGame " + info);
    }

    public void outQuit(Activity activity) {
        Log.i(TAG, "outQuit");
        activity.finish();
    }

    public void outOnCreate(Activity activity) {
        Log.i(TAG, "outOnCreate");
    }

    public void outOnStart(Activity activity) {
        Log.i(TAG, "outOnStart");
    }

    public void outOnStop(Activity activity) {
        Log.i(TAG, "outOnStop");
    }

    public void outOnPause(Activity activity) {
        Log.i(TAG, "outOnPause");
    }

    public void outOnResume(Activity activity) {
        Log.i(TAG, "outOnResume");
    }

    public void outDestroy(Activity activity) {
        Log.i(TAG, "outDestroy");
    }

    public void outRestart(Activity activity) {
        Log.i(TAG, "outRestart");
    }

    public void outNewIntent(Activity activity, Intent intent) {
        Log.i(TAG, "outNewIntent " + intent);
    }

    public void outActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "outActivityResult " + requestCode + " " + resultCode);
    }

    public void outConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "outConfigurationChanged " + newConfig);
    }
}
