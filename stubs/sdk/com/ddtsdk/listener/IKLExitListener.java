// Stand-in for the ddtsdk SDK (see KLSDK).
package com.ddtsdk.listener;

public interface IKLExitListener {
    void exitSuccess(String msg);
    void fail(String msg);
}
