/*
 * Callback that delivers a support check's result code together with a message.
 */
package com.tencent.wx.gamelive;

public interface ICheckSupportCallback {
    void onResult(int ret, String message);
}
