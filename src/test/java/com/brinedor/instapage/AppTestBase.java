package com.brinedor.instapage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.instapage.profile.BTUserInfo;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.instapage.server.InstaPageServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Starts the server replacement once per sandbox (a test with its own shadows gets its own) and gives the tests a few helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so every test in the same sandbox reuses one server and its data, including users
     * from earlier tests.
     */
    private static InstaPageServer server;
    /**
     * Suffix counter that keeps each sign-in id unique, even when a name is repeated.
     */
    private static int users;

    @Before
    public void startServer() {
        if (server == null) {
            server = new InstaPageServer();
            server.start();
        }
        System.setProperty("instapage.server", server.getBaseUrl()); // each sandbox has its own server
        // Runs before every test, not only when the server is first started.
        UserManager.getInstance().destory();
    }

    /**
     * Runs the main looper until the condition holds (the app's HTTP answers arrive on other threads), for up to
     * 30 s of wall time; the condition is judged once a round, so a state that holds is not judged again later.
     */
    public static void idleUntil(String what, Callable<Boolean> done) throws Exception {
        // 30,000,000,000 ns is 30 s.
        long deadline = System.nanoTime() + 30_000_000_000L;
        boolean held;
        // The condition is checked before each round, so a condition that already holds returns
        // without idling the looper. Once the deadline passes, the last result decides.
        while (!(held = done.call()) && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the HTTP threads time to post their answers.
            Thread.sleep(25);
        }
        assertTrue(what, held);
    }

    /** Texts of the visible TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // A GONE or INVISIBLE view hides its whole subtree, texts included.
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Signs a user in on the server directly; returns its userinfo (uid, auth, ...). */
    public static JSONObject serverUser(String name) throws Exception {
        return call("users/oauth", null, "from", "1", "ouid", "open-" + name + "-" + (++users), "uname", name)
                .getJSONObject("data").getJSONObject("userinfo");
    }

    /** Signs a new user in through the app's own UserManager; returns its userinfo (uid, auth). */
    public static JSONObject signIn(String name) throws Exception {
        JSONObject sns = new JSONObject().put("from", "1").put("useropenid", "app-" + name + "-" + (++users)).put("username", name);
        // [0] records that the callback came and [1] whether it succeeded. It is an array because
        // the lambda cannot assign a local variable.
        boolean[] result = new boolean[2];
        UserManager.getInstance().loginBySnsInfo(sns, (ok, handle) -> { result[0] = true; result[1] = ok; });
        idleUntil(name + " signed in", () -> result[0]);
        assertTrue(result[1]);
        BTUserInfo me = UserManager.getInstance().getCurrentUser();
        return new JSONObject().put("uid", me.uid).put("auth", me.userAccesstoken);
    }

    /** Publishes a page with one image as the given user; returns its contentid. */
    public static String publish(JSONObject user, String title, boolean isPublic) throws Exception {
        // The one entry is named page1.jpg to match the fileUrl in content.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("page1.jpg"));
            out.write(new byte[]{1, 2, 3});
        }
        String content = "{\"albumId\":\"101\",\"albumName\":\"Simple\",\"layerType\":\"0\",\"page\":[{\"image\":[{\"fileUrl\":\"page1.jpg\",\"filterType\":\"\"}]}]}";
        return call("posts/create", user.getString("auth"), zip.toByteArray(), "title", title, "content", content,
                "contentid", "0", "public", isPublic ? "1" : "0").getJSONObject("data").getString("contentid");
    }

    public static JSONObject call(String path, String token, String... params) throws Exception {
        return call(path, token, null, params);
    }

    /** Multipart POST to the server replacement (picsZip when zip is given). */
    public static JSONObject call(String path, String token, byte[] zip, String... params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        // No name or value may contain the boundary XyZ.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        if (token != null) c.setRequestProperty("auth", token);
        try (OutputStream out = c.getOutputStream()) {
            // params are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < params.length; i += 2) {
                out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n" + params[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            if (zip != null) {
                out.write("--XyZ\r\nContent-Disposition: form-data; name=\"picsZip\"; filename=\"pics.zip\"\r\nContent-Type: application/zip\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                out.write(zip);
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // For an error status, getInputStream throws IOException, so a refused call fails the test
        // here.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
