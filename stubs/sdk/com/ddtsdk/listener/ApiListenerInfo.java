// Stand-in for the ddtsdk SDK (see KLSDK).
package com.ddtsdk.listener;

public class ApiListenerInfo {
    public void onSuccess(Object obj) {
    }
}
