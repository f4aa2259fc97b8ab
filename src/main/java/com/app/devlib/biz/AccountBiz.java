/*
 * Wraps the account HTTP calls: login, logout, fetching and editing the profile, uploading an
 * avatar and changing the password. Each static method builds its request, hands it to the
 * ApiRequest singleton, and turns the callback into one listener.onResult(code, msg, data) call.
 * Network failures, and exceptions caught while parsing, report -1 with null msg and data. Login
 * has side effects beyond its result: it stores the returned token under "token" in shared
 * preferences and sets MqttBiz's static username and password. Responses are parsed through
 * SystemBiz helpers and JsonUtils.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AccountBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.MD5;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号相关业务逻辑
 */
public class AccountBiz {
    /**
     * @param context  轻量级上下文管理器
     * @param userName 账号
     * @param password 密码
     * @param listener 返回参数监听
     */
    public static void login(Context context, String userName, String password, OnHttpRequestListener listener) {

        // The body has exactly two fields, username and password, and is sent as a JSON POST.
        JSONObject obj = new JSONObject();
        try {
            obj.put("username", userName);
            obj.put("password", password);
            ApiRequest.getInstace().postJsonCall(context, "https://app.devhub.example/system/passport/login", obj, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int requestCode, String error) {
                    // A network failure reports code -1 with no message or data.
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int requestCode, String result) {
                    try {
                        JSONObject resultObj = SystemBiz.getJSONObject(result);
                        int code = JsonUtils.validIntIsNull(resultObj, "code");
                        // Code 0 marks success, and only then are the token and MQTT credentials
                        // updated. Any other code skips that step but still reaches the listener
                        // below with the server's msg.
                        if (code == 0) {
                            // getJSONObject throws if data is missing, and the catch below turns
                            // that into -1.
                            JSONObject dataObject = resultObj.getJSONObject("data");
                            String salt = JsonUtils.validStringIsNull(dataObject, "salt");
                            String secret =JsonUtils.validStringIsNull(dataObject, "secret");
                            String ts = JsonUtils.validStringIsNull(dataObject, "ts");
                            String token = JsonUtils.validStringIsNull(dataObject, "token");
                            // Saved before the MQTT password is derived, so if the hashing step
                            // throws, the new token is already stored but the listener still gets
                            // -1.
                            SharedPrefUtils.saveData(context, "token", token);

                            // 根据登录返回的数据生成MQTT连接密码
                            MqttBiz.username = userName;
                            // The MQTT password is derived from the login response, not from the
                            // login password. secret goes through getSHA256StrJava, then ts and
                            // salt are appended in that order, and the joined string goes through
                            // Md5. For example, if the hashed secret is "abc", ts is "100" and
                            // salt is "xy", then "abc100xy" is hashed.
                            MqttBiz.password = MD5.Md5(MD5.getSHA256StrJava(secret) + ts + salt);
                        }
                        // Reached for both success and server errors. data is always null here, so
                        // callers only get the code and msg.
                        listener.onResult(code, JsonUtils.validStringIsNull(resultObj, "msg"), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Calling the anonymous class's own onFailure sends parse errors to the
                        // same -1 result as network errors.
                        onFailure(-1, null);
                    }
                }
            });

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * 退出登录
     *
     * @param context  轻量级上下文管理器
     * @param listener 返回参数监听
     */
    public static void logout(Context context, OnHttpRequestListener listener) {
        // An empty JSON object is posted as the body.
        ApiRequest.getInstace().postJsonCall(context, "https://app.devhub.example/system/passport/loginOut", new JSONObject(), new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int requestCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int requestCode, String result) {
                // Any HTTP success reports code 0. The server's own status is only inside the
                // HttpResultBean returned by getHttpResult.
                listener.onResult(0, null, SystemBiz.getHttpResult(result));
            }
        });
    }


    /**
     * 获取用户信息
     *
     * @param context  轻量级上下文管理器
     * @param listener 返回参数监听
     */
    public static void getUserInfo(Context context, OnHttpRequestListener<AccountBean> listener) {
        ApiRequest.getInstace().getCall(context, "https://app.devhub.example/system/user/profile", new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int requestCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int requestCode, String result) {
                try {
                    JSONObject resultObj = SystemBiz.getJSONObject(result);
                    int code = JsonUtils.validIntIsNull(resultObj, "code");
                    // A non-zero server code, such as an expired session, is passed on with its msg.
                    if (code != 0) {
                        listener.onResult(code, JsonUtils.validStringIsNull(resultObj, "msg"), null);
                        return;
                    }
                    // data is read back as a string and parsed into AccountBean by the shared
                    // Gson. Malformed JSON throws and becomes -1 in the catch below.
                    AccountBean item = SystemBiz.gson.fromJson(JsonUtils.validStringIsNull(resultObj, "data"), AccountBean.class);
                    listener.onResult(0, null, item);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 修改头像
     *
     * @param context        轻量级上下文管理器
     * @param headPortraitPath 头像路径地址
     * @param listener       返回参数监听
     */
    public static void modifyAvatar(Context context, String headPortraitPath, OnHttpRequestListener<HttpResultBean> listener) {
        // Uploads the file at headPortraitPath under the form field avatarfile. Unlike the other
        // calls, this one does not pass the context to ApiRequest.
        ApiRequest.getInstace().upload("https://app.devhub.example/system/user/avatar", "avatarfile", headPortraitPath, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int requestCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int requestCode, String result) {
                // Code 0 only means the upload call returned; the server's status is in the
                // returned HttpResultBean.
                listener.onResult(0, null, SystemBiz.getHttpResult(result));
            }
        });
    }

    /**
     * 修改用户信息
     *
     * @param context  轻量级上下文管理器
     * @param obj      用户信息（JSONObject对象）
     * @param listener 返回参数监听
     */
    public static void modifyUserInfo(Context context, JSONObject obj, OnHttpRequestListener<HttpResultBean> listener) {
        // obj is posted as given, so the caller decides which profile fields it contains.
        ApiRequest.getInstace().postJsonCall(context, "https://app.devhub.example/system/user/edit", obj, new ApiRequest.OnResponeListener() {
            @Override
            public void onFailure(int requestCode, String error) {
                listener.onResult(-1, null, null);
            }

            @Override
            public void onSuccess(int requestCode, String result) {
                try {
                    // An exception from getHttpResult is routed through onFailure and reported as
                    // -1.
                    listener.onResult(0, null, SystemBiz.getHttpResult(result));
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(-1, null);
                }
            }
        });
    }

    /**
     * 修改密码
     *
     * @param context     轻量级上下文管理器
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     * @param listener    返回参数监听
     */
    public static void modifyPassword(Context context, String oldPassword, String newPassword, OnHttpRequestListener<HttpResultBean> listener) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("oldPassword", oldPassword);
            obj.put("newPassword", newPassword);
            ApiRequest.getInstace().postJsonCall(context, "https://app.devhub.example/system/user/updatePwd", obj, new ApiRequest.OnResponeListener() {
                @Override
                public void onFailure(int requestCode, String error) {
                    listener.onResult(-1, null, null);
                }

                @Override
                public void onSuccess(int requestCode, String result) {
                    try {
                        // The first argument is the requestCode that ApiRequest passes back, not 0
                        // as in the other methods. The server's status is inside the
                        // HttpResultBean.
                        listener.onResult(requestCode, null, SystemBiz.getHttpResult(result));
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(-1, null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
