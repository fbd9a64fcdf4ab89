// Stand-in for the ddtsdk SDK (see KLSDK).
package com.ddtsdk.listener;

public class UserApiListenerInfo {
    public void onLogout(Object obj) {
    }
}
