// Stand-in for the ddtsdk SDK (see KLSDK).
package com.ddtsdk.listener;

public interface IDdtListener<T> {
    void onSuccess(T result);
}
