/*
 * Fetches Garena payment channels and their denominations for the current login session and
 * returns them to an InfoCallback as JSON text. Only the Activity and CTIGameRequest overload does
 * work; clearPurchase and the other getProductInfo overloads are empty. That overload takes the
 * app id from GGPlatform or manifest meta-data, server id, role id, rebate id and locale from the
 * request's extras, and currency name and the price-conversion flag from meta-data. It builds a
 * GGPayment, asks GGAndroidPaymentPlatform for channels asynchronously, flattens every channel's
 * items into one array and wraps it with getRet.
 */
package com.vallera.oversea.business.payhub.garena;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.beetalk.sdk.GGLoginSession;
import com.beetalk.sdk.GGPlatform;
import com.vallera.comm.CTILog;
import com.vallera.oversea.api.request.CTIGameRequest;
import com.vallera.oversea.business.IGetProduct;
import com.vallera.oversea.comm.GlobalData;
import com.vallera.oversea.newapi.response.InfoCallback;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.ixtefen.pay.android.data.GGPayment;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTIProductInfo implements IGetProduct {
    private final String TAG = "GarenaProductInfo";
    private static final String ERROR_LOCAL = "-1";
    private static final String ERROR_DATA = "-2";
    private static final String ERROR_PARAM = "-3";
    /**
     * The ret value getRet writes once the channel list arrives.
     */
    private static final String ERROR_SUCCESS = "0";

    public CTIProductInfo() {
    }

    @Override
    public void clearPurchase(Context context) {
    }

    @Override
    public void getProductInfo(Context context, HashMap<String, String> extras, InfoCallback infoCallback) {

    }

    @Override
    public void getProductInfo(final Activity activity, CTIGameRequest request, final InfoCallback finalCallback) {
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            String appid;
            // An app id from GGPlatform wins; the manifest key CENTAURI.APP_SDK_ASSIGN_ID is used
            // only when GGPlatform returns an empty one.
            if (!TextUtils.isEmpty(GGPlatform.getAppId())) {
                appid = GGPlatform.getAppId();
                CTILog.i(TAG, "GGPlatform.getAppId() = " + appid);
            } else {
                appid = appInfo.metaData.getString("CENTAURI.APP_SDK_ASSIGN_ID");
            }
            // Init must fill GlobalData's serverId and roleId first. Otherwise the callback gets
            // this plain message, not the JSON built by getRet.
            if (TextUtils.isEmpty(GlobalData.singleton().serverId) || TextUtils.isEmpty(GlobalData.singleton().roleId)) {
                CTILog.e(TAG, "serverId or roleId is null , init must give it value");
                finalCallback.callback("serverId or roleId is null , init must give it value");
                return;
            }
            CTILog.i(TAG, "appid:" + appid);
            GGPayment.GGPaymentBuilder builder = new GGPayment.GGPaymentBuilder();
            builder.setAppId(appid);
            // Needs an active GGLoginSession with an auth token; the buyer id is its open id.
            builder.setBuyerId(GGLoginSession.getCurrentSession().getOpenId());

            builder.setToken(GGLoginSession.getCurrentSession().getTokenValue().getAuthToken());
            String extrasStr = request.extras;
            // extras is a URL-style parameter string. Its serverId, roleId, rebateId and local
            // keys are read below.
            final HashMap<String, String> extras = CTIPay.url2Map(extrasStr);
            CTILog.i(TAG, "extras:" + extrasStr);
            // A missing or non-numeric serverId or roleId makes parseInt throw. The outer catch
            // then prints the trace, and no request is sent.
            builder.setServerId(Integer.parseInt(extras.get("serverId")));
            CTILog.i(TAG, "serverId:" + Integer.parseInt(extras.get("serverId")));
            builder.setRoleId(Integer.parseInt(extras.get("roleId")));
            CTILog.i(TAG, "roleid:" + Integer.parseInt(extras.get("roleId")));
            builder.setPlatform(GGLoginSession.getCurrentSession().getPlatform());

            String virtualCurrencyName = appInfo.metaData.getString("CENTAURI.VIRTUAL_CURRENCY_NAME");
            CTILog.i(TAG, "virtual name:" + virtualCurrencyName);
            String rebateIdStr = extras.get("rebateId");
            // A missing or non-numeric rebateId makes parseLong throw, and the catch sets rebate
            // id -1.
            try {
                if (TextUtils.isEmpty("rebateId")) {
                    builder.setRebateId(Long.parseLong("-1"));
                } else {
                    builder.setRebateId(Long.parseLong(rebateIdStr));
                }
            } catch (Exception e) {
                builder.setRebateId(Long.parseLong("-1"));
            }
            // Bundle.getBoolean gives false when the key is absent, so price conversion is off by
            // default.
            boolean isConvertGooglePlayPrices = appInfo.metaData.getBoolean("CENTAURI.CONVERT_GOOGLPLAY_PRICES"); //是否转换Google 计费方式

            CTILog.d("isConvertGooglePlayPrices", isConvertGooglePlayPrices + ";" + String.valueOf(isConvertGooglePlayPrices));
            builder.setConvertGooglePlayPrices(isConvertGooglePlayPrices);

            // local is "language_country". For "en_US" the locale becomes en/US. "en" splits into
            // one part, so zh/TW stays. For "_US", the empty language falls back to zh, giving
            // zh/US.
            String local = extras.get("local");
            String language = "zh";
            String country = "TW";
            if (!TextUtils.isEmpty(local)) {
                String[] localInfoArr = local.split("_");
                if (!(localInfoArr != null && localInfoArr.length == 2)) {
                    CTILog.d(TAG, "local info is error");
                } else {
                    language = localInfoArr[0];
                    if (TextUtils.isEmpty(language)) {
                        language = "zh";
                    }
                    CTILog.i(TAG, "language:" + language);
                    country = localInfoArr[1];
                    if (TextUtils.isEmpty(country)) {
                        country = "TW";
                    }
                    CTILog.i(TAG, "country:" + country);
                }
            }
            builder.setLocale(new Locale(language, country));
            builder.setVirtualCurrencyName(virtualCurrencyName);
            // Runs asynchronously; finalCallback is called from onResultObtained, not before
            // getProductInfo returns.
            GGAndroidPaymentPlatform.getPaymentChannelList(activity, builder.build(), new GGAndroidPaymentPlatform.GGPaymentOptionsCallback() {
                @Override
                public void onResultObtained(List<GGPayment.PaymentChannel> channels, Exception e) {
                    JSONArray summary = new JSONArray();
                    // Items from all channels go into one flat array with no channel grouping.
                    for (GGPayment.PaymentChannel channel : channels) {
                        List<GGPayment.Denomination> items = channel.getItems();
                        // A JSONException skips the rest of this channel's items; those already
                        // added stay in summary.
                        try {
                            for (GGPayment.Denomination item : items) {
                                JSONObject jo = new JSONObject();
                                jo.put("name",item.getName());
                                jo.put("price",item.getPrice());
                                jo.put("promo_amount",item.getPromoPoints());
                                jo.put("iconUrl",item.getIconUrl());
                                jo.put("id",item.getItemId());
                                jo.put("isInPromotion",item.isInPromotion());
                                jo.put("rebateId",item.getRebateId());
                                jo.put("app_point_amount",item.getAppPoints());
                                jo.put("one_time_promo_amount",item.getOneTimePromoPoints());
                                summary.put(jo);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        // Logs the whole array so far after each channel, not only that channel's
                        // items.
                        CTILog.d("garenaProductList", summary.toString());
                    }
                    // ret is "0" with msg "succ" here. The exception argument e is not read.
                    finalCallback.callback(getRet(ERROR_SUCCESS, "succ", summary));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wraps a result as {"ret", "msg", "productInfo"} and returns its string form. Put errors are
     * printed, and whatever fields were set are still returned.
     */
    private String getRet(String ret, String msg, JSONArray infoMap) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("ret", ret);
            jo.put("msg", msg);
            // When infoMap is null, the productInfo key is left out.
            if (infoMap != null) {
                jo.put("productInfo", infoMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    @Override
    public void getProductInfo(Activity activity, HashMap<String, String> extras, InfoCallback infoCallback) {
    }
}
