// Stand-in for the IMSDK framework's push result (the host that loads these plug-ins): a code, the
// message content and its data as a JSON string.
package com.tencent.imsdk.android.api.push;

public class IMSDKPushResult {
    public int retCode;
    public String content;
    public String retExtraJson;

    public IMSDKPushResult(int retCode) {
        this.retCode = retCode;
    }

    @Override
    public String toString() {
        return "IMSDKPushResult{retCode=" + retCode + ", content=" + content + ", retExtraJson=" + retExtraJson + "}";
    }
}
