/*
 * Host callbacks marking the start and end of loading.
 */
package com.raltetec.login;

public interface OnLoadingListener {
    void onLoadingStart(boolean showSpinner);

    void onLoadingFinish();
}
