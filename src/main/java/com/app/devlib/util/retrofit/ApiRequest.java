/*
 * Sends GET, JSON POST and multipart upload requests through one Retrofit client and hands each
 * reply to an OnResponeListener as raw text on the main thread. An OkHttp interceptor moves every
 * request to api_server when that is set and adds the saved bearer token, so callers pass plain
 * URLs and never deal with auth. getCall and postJsonCall store the application context that the
 * interceptor uses to read the token.
 */
package com.app.devlib.util.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app.devlib.util.SharedPrefUtils;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * HTTP请求：结果在主线程回调，每个请求带上登录保存的token
 */
public class ApiRequest {
    /**
     * 设置后（如 http://127.0.0.1:8080），每个请求改发到该地址的协议、主机和端口，路径和参数不变
     */
    public static String api_server;

    /**
     * Created lazily in getInstace; one OkHttp client and one Api proxy serve every request.
     */
    private static ApiRequest instance;
    private final Api api;
    /**
     * Written by getCall and postJsonCall and read inside the interceptor; while it is null,
     * requests go out without a token.
     */
    private Context context;

    public interface OnResponeListener {
        void onFailure(int requestCode, String error);

        void onSuccess(int requestCode, String result);
    }

    interface Api {
        @GET
        Call<String> get(@Url String url);

        @POST
        Call<String> post(@Url String url, @Body RequestBody body);

        @Multipart
        @POST
        Call<String> upload(@Url String url, @Part MultipartBody.Part file);
    }

    private ApiRequest() {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl url = request.url();
            if (api_server != null) {
                HttpUrl server = HttpUrl.get(api_server);
                url = url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
            }
            Request.Builder builder = request.newBuilder().url(url);
            // The token is read on every request, so a token saved or cleared by login or logout
            // takes effect on the next call.
            String token = context == null ? null : SharedPrefUtils.getData(context, "token");
            if (token != null) {
                builder.header("Authorization", "Bearer " + token);
            }
            return chain.proceed(builder.build());
        }).build();
        Handler main = new Handler(Looper.getMainLooper());
        // The base URL only satisfies Retrofit's builder. callbackExecutor posts the callbacks to
        // the main looper, and the scalars converter hands the body over as a plain String.
        api = new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(client)
                .callbackExecutor(main::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(Api.class);
    }

    public static synchronized ApiRequest getInstace() {
        if (instance == null) {
            instance = new ApiRequest();
        }
        return instance;
    }

    public void getCall(Context context, String url, OnResponeListener l) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // an Activity.
        this.context = context.getApplicationContext();
        enqueue(api.get(url), l);
    }

    public void postJsonCall(Context context, String url, JSONObject obj, OnResponeListener l) {
        this.context = context.getApplicationContext();
        enqueue(api.post(url, RequestBody.create(MediaType.get("application/json; charset=utf-8"), obj.toString())), l);
    }

    public void upload(String url, String field, String path, OnResponeListener l) {
        upload(url, field, new File(path), l);
    }

    public void upload(String url, String field, File file, OnResponeListener l) {
        RequestBody body = RequestBody.create(MediaType.get("application/octet-stream"), file);
        // Sent as a form part named after field, carrying the file's own name and an octet-stream
        // body.
        enqueue(api.upload(url, MultipartBody.Part.createFormData(field, file.getName(), body)), l);
    }

    //requestCode为HTTP状态码，网络失败为-1
    private void enqueue(Call<String> call, OnResponeListener l) {
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // isSuccessful means a status from 200 to 299; any other status goes to onFailure
                // with that code and the HTTP reason phrase.
                if (response.isSuccessful()) {
                    l.onSuccess(response.code(), response.body());
                } else {
                    l.onFailure(response.code(), response.message());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Connection errors, timeouts and cancellation arrive here; the message may be
                // null.
                l.onFailure(-1, t.getMessage());
            }
        });
    }
}
