/*
 * Wraps the app's system-level HTTP calls: launch config, home theme images, version info, image
 * upload and feedback. Each method gives ApiRequest a URL and an anonymous OnResponeListener,
 * parses the JSON of a successful response with the shared gson, and reports to the caller's
 * OnHttpRequestListener with code 0 and a result, or -1 and null. Parse errors inside onSuccess
 * are routed to that listener's own onFailure, so callers see a single failure path. getAppConfig
 * also stores the topic list in MqttBiz.subscriptions, which MqttBiz reads later when it
 * subscribes.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AppConfigBean;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.GsonTypeAdapterFactory;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import org.json.JSONObject;

public class SystemBiz {
    /**
     * Shared Gson with GsonTypeAdapterFactory registered; MqttBiz also parses incoming messages
     * with it, so changing its adapters affects both the HTTP and MQTT paths.
     */
    public static Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new GsonTypeAdapterFactory()).create();

    /**
     * Throws JSONException on malformed text, which every caller here catches and turns into a -1
     * result.
     */
    public static JSONObject getJSONObject(String str) throws Exception {
        return new JSONObject(str);
    }

    /**
     * 获取app配置
     */
    public static void getAppConfig(final Context context, final OnHttpRequestListener<AppConfigBean> onHttpRequestListener) {
        ApiRequest.getInstace().getCall(context, "https://app.vendor.example/system/launch/appConfig", new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String userMsg) {
                // Failures always report -1 with a null message and bean; the code and userMsg
                // passed in are dropped.
                onHttpRequestListener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String data) {
                try {
                    JSONObject object = getJSONObject(data);
                    // The "data" member is taken through JsonUtils.validStringIsNull and then
                    // mapped onto AppConfigBean.
                    AppConfigBean bean = gson.fromJson(JsonUtils.validStringIsNull(object, "data"), AppConfigBean.class);
                    // Must happen before MqttBiz.subscribeTopics runs, because that method returns
                    // early while subscriptions is null or empty.
                    MqttBiz.subscriptions = bean.subscriptions;
                    onHttpRequestListener.onResult(0, null, bean);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If fromJson yields null, the field access above throws and also lands here,
                    // so the caller gets -1.
                    onFailure(-1, null);
                }
            }
        });
    }



    /**
     * 获取APP在家模式主题画面url
     */
    public static void getAppTheme(final Context context, String edgeNo) {
        // No listener: results go only to Glide's cache and SharedPreferences, and failures are
        // only printed.
        ApiRequest.getInstace().getCall(context, "https://app.vendor.example/system/home/getLastTheme?edgeNo=" + edgeNo, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String userMsg) {
                System.out.println("onFailure");
            }

            @Override
            public void onSuccess(int code, String data) {
                try {
                    // Here "data" must be a JSON object; getJSONObject throws if it is absent or
                    // of another type.
                    JSONObject object = getJSONObject(data).getJSONObject("data");
                    String appLogoUrl = JsonUtils.validStringIsNull(object, "appLogo");
                    String androidLaunch1080X1920Url = JsonUtils.validStringIsNull(object, "androidLaunch1080X1920");
                    String androidLaunch1080X2160Url = JsonUtils.validStringIsNull(object, "androidLaunch1080X2160");
                    // preload downloads each image into Glide's cache, so later loads of the same
                    // URL need not wait for the network.
                    Glide.with(context).downloadOnly().load(appLogoUrl).preload();
                    Glide.with(context).downloadOnly().load(androidLaunch1080X1920Url).preload();
                    Glide.with(context).downloadOnly().load(androidLaunch1080X2160Url).preload();
                    // URLs are saved under the same keys as the JSON fields they came from.
                    SharedPrefUtils.saveData(context, "appLogo", appLogoUrl);
                    SharedPrefUtils.saveData(context, "androidLaunch1080X1920", androidLaunch1080X1920Url);
                    SharedPrefUtils.saveData(context, "androidLaunch1080X2160", androidLaunch1080X2160Url);

                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception thrown before the saves leaves the previously stored URLs in
                    // place.
                    onFailure(-1, null);
                }

            }
        });
    }


    /**
     * 获取app版本信息
     */
    public static void appVersion(Context context, final OnHttpRequestListener<AppVersionBean> listener) {
        ApiRequest.getInstace().getCall(context, "https://app.vendor.example/system/launch/appVersion", new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String userMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String data) {

                try {
                    JSONObject object = getJSONObject(data);
                    // getString requires "data" to be present and returns it as text, which gson
                    // then maps onto AppVersionBean.
                    String dataStr = object.getString("data");
                    AppVersionBean bean = gson.fromJson(dataStr, AppVersionBean.class);
                    listener.onResult(0, null, bean);

                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }

            }
        });
    }


    /**
     * 上传图片
     */
    public static void uploadImg(Context context, File file, final OnHttpRequestListener<String> listener) {

        // Sends the file under the name "image"; the Context is not passed on to ApiRequest for
        // this call.
        ApiRequest.getInstace().upload("https://app.vendor.example/system/app/upImg", "image", file,new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String userMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String data) {
                try {
                    JSONObject jsonObject = SystemBiz.getJSONObject(data);
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    // Only the attachId of the response's data object reaches the caller, as the
                    // String result.
                    listener.onResult(0, null, JsonUtils.validStringIsNull(dataObj, "attachId"));
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });

    }


    /**
     * 意见反馈提交
     */
    public static void commitFeedBack(Context context, JSONObject object, final OnHttpRequestListener<HttpResultBean> listener) {

        // The caller-built JSONObject is posted as the request body.
        ApiRequest.getInstace().postJsonCall(context, "https://app.vendor.example/system/app/feedback", object, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int code, String userMsg) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int code, String data) {
                // Unlike the other calls, the whole response body is mapped, not its "data"
                // member.
                HttpResultBean bean = getHttpResult(data);
                listener.onResult(0, null, bean);
            }
        });
    }


    /**
     * json string转HttpResultBean
     */
    public static HttpResultBean getHttpResult(String data) {
        // Maps the full JSON envelope; a null string gives a null bean.
        return gson.fromJson(data, HttpResultBean.class);
    }

}
