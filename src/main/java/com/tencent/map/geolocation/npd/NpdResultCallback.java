/*
 * Success-or-failure result handler for asynchronous downloads.
 */
package com.tencent.map.geolocation.npd;

abstract class NpdResultCallback<T> {
    public NpdResultCallback() {
    }

    public abstract void onSuccess(T data);

    public abstract void onFail(String errorMsg);
}
