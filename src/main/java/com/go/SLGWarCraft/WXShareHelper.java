/*
 * Holds one IWXAPI handle, which the constructor creates and registers with the app id, so every
 * method relies on that constructor having run. Each share wraps a text or webpage object in a
 * WXMediaMessage and sends it as a SendMessageToWX request. IsWXInstalled only asks the same
 * handle.
 */
package com.go.SLGWarCraft;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Hands Unity's share requests to the WeChat OpenSDK, registered under the app id from the
 * WX_APP_ID meta-data.
 */
public class WXShareHelper {
    private IWXAPI api;

    public WXShareHelper(String appId, Context context) {
        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
    }

    public void ShareTextToWX(String text) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        WXMediaMessage msg = new WXMediaMessage(textObject);
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The id is a kind prefix plus the current millisecond, so two text shares in one
        // millisecond get the same transaction id.
        req.transaction = "text" + System.currentTimeMillis();
        req.message = msg;
        api.sendReq(req);
    }

    public void ShareWebpageToWX(String url, String title, String text) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        api.sendReq(req);
    }

    public boolean IsWXInstalled() {
        return api.isWXAppInstalled();
    }
}
