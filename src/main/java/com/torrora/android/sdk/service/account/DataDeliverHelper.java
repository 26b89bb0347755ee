/*
 * Sends one event to the server and only logs the outcome: func_code and evtParams go into a map,
 * RequestBuilder turns that map into a request with the given context, and the boolean result in
 * the reply picks a success or failure log line.
 */
package com.torrora.android.sdk.service.account;

import android.content.Context;
import android.util.Log;

import com.torrora.android.sdk.http.ApiClient;
import com.torrora.android.sdk.http.RequestBuilder;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;

import org.json.JSONObject;

public class DataDeliverHelper {

    public static void dataDeliverEvent(Context mContext, int func_code, String evtParams){
        try {
            Log.d("QGDataDeliverBinder", "dataDeliverEvent:Code="+func_code);

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("func_code", func_code);
            params.put("evtParams", evtParams);
            String request = RequestBuilder.build(mContext, params);
            JSONObject result = ApiClient.dataDeliverEvent(request);
            if (result.getBoolean("result")) {
                QGLog.d("DataDeliverBinder","dataDeliverEvent success!");
            }else{
                QGLog.d("DataDeliverBinder","dataDeliverEvent failed:"+result.getString("error"));
            }
        }catch (Exception ex){
            // Any failure ends here, including a reply without a result key, so callers never see
            // an exception and get no return value.
            Log.d("QGDataDeliverBinder", "dataDeliverEvent exception!:"+ex.getMessage());
        }

    }
}
