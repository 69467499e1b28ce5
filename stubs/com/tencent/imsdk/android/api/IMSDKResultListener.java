// Stand-in for the IMSDK framework's result callback (the host that loads these plug-ins).
package com.tencent.imsdk.android.api;

public interface IMSDKResultListener<T> {
    void onResult(T result);
}
