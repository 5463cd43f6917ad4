/*
 * Posts the package name to AppConfig.UPDATE_URL on a new AsyncHttpClient and hands the listener a
 * ResponseVo. It is a success with the "data" object parsed as UpdateVO, or a failure with a null
 * value when the request fails or the body cannot be parsed.
 */
package com.zallevan.library.net;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zallevan.library.AppConfig;
import com.zallevan.library.net.entity.ResponseVo;
import com.zallevan.library.vo.UpdateVO;

import org.apache.http.Header;

/**
 * Requests to the app's servers.
 */
public class NetApi {

    public static class App {
        /**
         * Asks the update server (AppConfig.UPDATE_URL) for the newest version of the package.
         */
        public static void lastUpdate(String packageName, final ResponseListener<ResponseVo<UpdateVO>> listener) {
            RequestParams params = new RequestParams();
            params.put("package", packageName);
            new AsyncHttpClient().post(AppConfig.UPDATE_URL, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Status, body and error are dropped, and the listener sees only success
                    // false.
                    listener.onResponse(new ResponseVo<UpdateVO>(false, null));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // Starts as the failure value, so any exception while parsing the body is
                    // answered as a failure, not thrown.
                    ResponseVo<UpdateVO> vo = new ResponseVo<>(false, null);
                    try {
                        vo = new ResponseVo<>(true, JSON.parseObject(responseString).getObject("data", UpdateVO.class));
                    } catch (Exception e) {
                        if (AppConfig.DEBUG) e.printStackTrace();
                    }
                    listener.onResponse(vo);
                }
            });
        }
    }
}
