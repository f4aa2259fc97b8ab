/*
 * Integration tests that run AccountBiz and SystemBiz against the Python API server that
 * Local.startApi starts. One server serves the whole class, so account changes such as a new
 * password persist between tests. Most tests log in first, because later calls send the token that
 * the login saves.
 */
package com.app.devlib.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.app.devlib.Local;
import com.app.devlib.Local.Result;
import com.app.devlib.models.AccountBean;
import com.app.devlib.models.AppConfigBean;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.MD5;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account and system calls through AccountBiz and SystemBiz against the stand-in API server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {
    /**
     * Server output, which also holds the request lines and login records that some tests read.
     */
    private static File log;
    private static Process server;
    private static String api;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        log = File.createTempFile("api", ".log");
        server = Local.startApi(log);
        // Kept so that pointAtServer can restore it after a test points ApiRequest somewhere else.
        api = ApiRequest.api_server;
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void pointAtServer() {
        ApiRequest.api_server = api;
    }

    /**
     * Logs in as demo and blocks until the callback has run on the main looper.
     */
    private Result<Object> login(String password) {
        Result<Object> result = new Result<>();
        AccountBiz.login(context, "demo", password, result);
        return result.await();
    }

    private Result<AccountBean> userInfo() {
        Result<AccountBean> info = new Result<>();
        AccountBiz.getUserInfo(context, info);
        return info.await();
    }

    /**
     * Writes known bytes to a temporary .png, so the download can be compared with the upload.
     */
    private static File file(byte[] bytes) throws Exception {
        File file = File.createTempFile("upload", ".png");
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void loginSavesTokenAndMqttCredentials() throws Exception {
        Result<Object> result = login("demo123");
        assertEquals(0, (int) result.code);
        assertEquals("ok", result.msg);
        assertEquals(32, SharedPrefUtils.getData(context, "token").length());
        // The login record gives the salt, secret and ts that the server handed out, which the
        // test uses to recompute the MQTT password.
        Matcher session = Local.lastLogin(log);
        assertEquals("demo", MqttBiz.username);
        // The MQTT password is expected as MD5 of SHA-256(secret) + ts + salt, with every digest
        // in lowercase hex.
        assertEquals(MD5.Md5(MD5.getSHA256StrJava(session.group(2)) + session.group(3) + session.group(1)), MqttBiz.password);
    }

    @Test
    public void wrongPasswordGivesServersCodeAndSavesNoToken() {
        Result<Object> result = login("wrong");
        assertEquals(1, (int) result.code);
        assertEquals("wrong username or password", result.msg);
        // Robolectric gives each test fresh preferences, so null shows that this failed login
        // saved nothing.
        assertNull(SharedPrefUtils.getData(context, "token"));
    }

    @Test
    public void logoutEndsTheToken() throws Exception {
        login("demo123");
        Result<HttpResultBean> out = new Result<>();
        AccountBiz.logout(context, out);
        // logout and modifyUserInfo hand the server's body back as data even on 401, whereas
        // getUserInfo reports the 401 as code with msg "unauthorized".
        assertEquals(0, out.await().data.code);
        Result<HttpResultBean> after = new Result<>();
        AccountBiz.modifyUserInfo(context, new JSONObject(), after);
        assertEquals(401, after.await().data.code);
        Result<AccountBean> info = userInfo();
        assertEquals(401, (int) info.code);
        assertEquals("unauthorized", info.msg);
    }

    @Test
    public void userInfoIsRead() {
        login("demo123");
        assertEquals("demo", userInfo().data.userName);
    }

    @Test
    public void avatarIsKeptAndServed() throws Exception {
        login("demo123");
        byte[] bytes = {1, 2, 3, 4};
        Result<HttpResultBean> result = new Result<>();
        AccountBiz.modifyAvatar(context, file(bytes).getPath(), result);
        assertEquals(0, result.await().data.code);
        // The avatar field is a URL on the server; downloading it must give back exactly the
        // uploaded bytes.
        assertArrayEquals(bytes, new URL(userInfo().data.avatar).openStream().readAllBytes());
    }

    @Test
    public void userInfoIsChanged() throws Exception {
        login("demo123");
        Result<HttpResultBean> result = new Result<>();
        AccountBiz.modifyUserInfo(context, new JSONObject().put("nickName", "Neo"), result);
        assertEquals(0, result.await().data.code);
        assertEquals("Neo", userInfo().data.nickName);
    }

    @Test
    public void passwordIsChangedOnlyWithTheOldOne() {
        login("demo123");
        Result<HttpResultBean> wrong = new Result<>();
        // A wrong old password yields body code 1. A right one yields HTTP 200 as code and 0 in
        // the body.
        AccountBiz.modifyPassword(context, "nope", "x", wrong);
        assertEquals(1, wrong.await().data.code);
        Result<HttpResultBean> changed = new Result<>();
        AccountBiz.modifyPassword(context, "demo123", "s3cret", changed);
        assertEquals(200, (int) changed.await().code);
        assertEquals(0, changed.data.code);
        assertEquals(0, (int) login("s3cret").code);
        // The password is set back, because the server keeps it and the other tests log in with
        // demo123.
        Result<HttpResultBean> back = new Result<>();
        AccountBiz.modifyPassword(context, "s3cret", "demo123", back);
        back.await();
        assertEquals(0, (int) login("demo123").code);
    }

    @Test
    public void appConfigGivesSubscriptions() {
        login("demo123");
        Result<AppConfigBean> config = new Result<>();
        SystemBiz.getAppConfig(context, config);
        assertEquals(Arrays.asList("device/+/status", "device/+/event"), config.await().data.subscriptions);
        // The subscriptions are also copied into MqttBiz.subscriptions for the MQTT link.
        assertEquals(config.data.subscriptions, MqttBiz.subscriptions);
    }

    @Test
    public void appThemeImagesArePreloadedAndSaved() {
        login("demo123");
        // getAppTheme takes no callback, so the test waits until the server log shows all three
        // image requests.
        SystemBiz.getAppTheme(context, "e1");
        String[] names = {"appLogo", "androidLaunch1080X1920", "androidLaunch1080X2160"};
        Local.await(() -> {
            try {
                String requests = new String(Files.readAllBytes(log.toPath()));
                return Arrays.stream(names).allMatch(name -> requests.contains("GET /theme/e1/" + name + ".png"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        for (String name : names) {
            // Each image URL is saved under its own name and is built from api_server, the theme
            // id and that name.
            assertEquals(api + "/theme/e1/" + name + ".png", SharedPrefUtils.getData(context, name));
        }
    }

    @Test
    public void appVersionIsRead() {
        login("demo123");
        Result<AppVersionBean> version = new Result<>();
        SystemBiz.appVersion(context, version);
        assertEquals(7, version.await().data.versionCode);
        assertEquals("1.7.0", version.data.versionName);
    }

    @Test
    public void imageIsUploaded() throws Exception {
        login("demo123");
        byte[] bytes = {9, 8, 7};
        Result<String> attach = new Result<>();
        SystemBiz.uploadImg(context, file(bytes), attach);
        // The upload callback's data is a name that the server serves under /files/.
        assertArrayEquals(bytes, new URL(api + "/files/" + attach.await().data).openStream().readAllBytes());
    }

    @Test
    public void feedbackIsCommitted() throws Exception {
        login("demo123");
        Result<HttpResultBean> result = new Result<>();
        SystemBiz.commitFeedBack(context, new JSONObject().put("content", "works"), result);
        assertEquals(0, (int) result.await().code);
        assertEquals(0, result.data.code);
    }

    @Test
    public void noServerOrAnUnparsableBodyGivesMinusOne() throws Exception {
        // Nothing listens on a port that was just freed, so the connection fails and the callback
        // reports -1.
        ApiRequest.api_server = "http://127.0.0.1:" + Local.freePort();
        assertEquals(-1, (int) login("demo123").code);
        // This server answers 200 with HTML, which cannot be parsed, so login and user info must
        // also report -1.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        html.start();
        try {
            ApiRequest.api_server = "http://127.0.0.1:" + html.getAddress().getPort();
            assertEquals(-1, (int) login("demo123").code);
            assertEquals(-1, (int) userInfo().code);
        } finally {
            html.stop(0);
        }
    }
}
