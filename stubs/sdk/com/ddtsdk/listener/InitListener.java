// Stand-in for the ddtsdk SDK (see KLSDK).
package com.ddtsdk.listener;

public interface InitListener {
    void Success(String msg);
    void fail(String msg);
}
