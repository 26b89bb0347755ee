/*
 * A Binder that holds no state, and its constructor ignores the service it is given.
 */
package com.torrora.android.sdk.service.account;

import android.os.Binder;

import com.torrora.android.sdk.service.QuickGameSdkService;

public class SdkServiceBinder extends Binder {

    public SdkServiceBinder(QuickGameSdkService service){
    }
}
