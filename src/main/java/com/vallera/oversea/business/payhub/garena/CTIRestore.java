/*
 * Restores purchases for the os_garena pay channel by scanning the in-app purchase inventory
 * through the payment platform and returning promotion items as a JSON array string. init only
 * stores the context and reports 0, and postProvide later hands that stored context to the scan,
 * so init must run first. getPurchaseList returns one receipt that carries only the channel name.
 * postProvide checks the session, app id, server id and role id before scanning, and answers -1 if
 * any check fails.
 */
package com.vallera.oversea.business.payhub.garena;

import android.content.Context;
import android.text.TextUtils;

import com.beetalk.sdk.GGLoginSession;
import com.beetalk.sdk.GGPlatform;
import com.vallera.comm.CTILog;
import com.vallera.oversea.business.CTIBaseRestore;
import com.vallera.oversea.comm.GlobalData;
import com.vallera.oversea.data.CTIPayReceipt;
import com.vallera.oversea.newapi.response.ICTICallback;
import com.vallera.oversea.newapi.response.ICallback;
import com.vallera.oversea.newapi.response.IGetPurchaseCallback;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.ixtefen.pay.android.GoogleIapInventoryScanCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTIRestore extends CTIBaseRestore {
    public static final String TAG="GrnCtiRestore";
    /**
     * Set by init and passed to the inventory scan in place of any context argument, so it stays
     * null until init has run.
     */
    public Context mContext;
    @Override
    public void init(Context context, ICallback callback) {
        mContext = context;
        callback.callback(0);
    }

    @Override
    public void getPurchaseList(final Context context, final IGetPurchaseCallback callback) {
        ArrayList<CTIPayReceipt> list = new ArrayList<>();
        // The receipt has only its payChannel set, so every call yields exactly one entry.
        CTIPayReceipt ctiPayReceipt = new CTIPayReceipt();
        ctiPayReceipt.payChannel= "os_garena";
        list.add(ctiPayReceipt);
        callback.callback(list);
    }

    @Override
    public void postProvide(List<String> goodsCodes, final ICTICallback callback) {
        //实现恢复功能
        if (!GGLoginSession.checkSessionValidity()) {
            CTILog.e("ScanGoogleInventory", "session invalide");
            callback.callback(-1, "ScanGoogleInventory login session invalide");
            return;
        }
        // Runs after the session check, so an empty app id is reported only for a valid session.
        if(TextUtils.isEmpty(GGPlatform.getAppId())){
          CTILog.e(TAG, "GGPlatform.getAppId() is null , please login");
            callback.callback(-1, "appid is null");
            return;
        }
        // Both ids must be set before this call, and each must be a decimal integer string within
        // int range, such as "1001", or the parseInt calls below throw before the scan starts.
        if(TextUtils.isEmpty(GlobalData.singleton().serverId)||
                TextUtils.isEmpty(GlobalData.singleton().roleId)){
            CTILog.e(TAG, "serverId or roleId is null , init must give it value");
            callback.callback(-1, "serverId or roleId is null , init must give it value");
            return;
        }
        String appId =  GGPlatform.getAppId();
        int serverId = Integer.parseInt(GlobalData.singleton().serverId);
        CTILog.i(TAG,"serverId = "+serverId);
        int roleId = Integer.parseInt(GlobalData.singleton().roleId);
        CTILog.i(TAG,"roleid ="+roleId);
        // The session was just checked as valid, so its token is read here without a null check.
        String accessToken = GGLoginSession.getCurrentSession().getTokenValue().getAuthToken();
        GGAndroidPaymentPlatform.scanGoogleInAppPurchaseInventory(mContext, appId, accessToken, serverId, roleId,
                new GoogleIapInventoryScanCallback() {
                    @Override
                    public void onResult(List<GoogleIapInventoryScanCallback.Result> result) {
                        // An empty result answers code 6 rather than 0, so callers can tell
                        // "nothing to restore" apart from "restored nothing promotional".
                        if (!result.isEmpty()) {
                            JSONArray jsonList = new JSONArray();
                            for (GoogleIapInventoryScanCallback.Result res : result) {
                                // Any failed result aborts the scan, and non-promotion items
                                // are skipped.
                                if (!res.success) {
                                    CTILog.e(TAG, "scanGoogleInAppPurchaseInventory error ");
                                    // The first failed result ends the scan. Items already
                                    // collected are dropped, and callback fires exactly once.
                                    callback.callback(-1, res.error);
                                    return;
                                } else if (res.item.isPromotion()) {
                                    // Item is promotion
                                    boolean promotion = res.item.isPromotion();
                                    String itemName = res.item.getItemName();
                                    // Each promotion item becomes one object with the keys sku,
                                    // name, amount and icon.
                                    try {
                                        JSONObject jsonInfo = new JSONObject();
                                        jsonInfo.put("sku", res.item.getItemSku());
                                        jsonInfo.put("name", res.item.getItemName());
                                        jsonInfo.put("amount", res.item.getAmount());
                                        jsonInfo.put("icon", res.item.getItemIcon());
                                        jsonList.put(jsonInfo);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            CTILog.d(TAG, "scanGoogleInAppPurchaseInventory = " + jsonList.toString());
                            // For example, two promotion items and one other item give a
                            // two-element array with code 0. If no item is a promotion, "[]" is
                            // sent with code 0.
                            callback.callback(0, jsonList.toString());
                        } else {
                            CTILog.d(TAG, "No GoogleInAppPurchaseInventory");
                            callback.callback(6, "No GoogleInAppPurchaseInventory");
                            return;
                        }
                    }
                });
    }
}
