/*
 * Replacement for the myPage server, which can't be had: a small in-memory HTTP server on the JDK's
 * com.sun.net.httpserver that answers every endpoint in com.brinedor.instapage.Constants with real
 * behaviour (users and tokens, profiles, follows, published pages with their files, likes, comments,
 * reports, messages) and a catalogue (music, album styles, templates, JS engine) read from a data folder,
 * stubs/server-data by default. Nothing is kept after stop().
 */
package com.brinedor.instapage.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InstaPageServer {

    private static final class User {
        final String uid, from, ouid;
        String uname = "", icon = "", gender = "", desc = "";
        final Set<String> stars = new LinkedHashSet<>();

        User(String uid, String from, String ouid) {
            this.uid = uid;
            this.from = from;
            this.ouid = ouid;
        }
    }

    private static final class Post {
        final String id, owner, createdAt;
        String title, body, albumId, icon, landscape, isPublic;
        final List<String> files = new ArrayList<>();
        final Set<String> likes = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
        final List<String> reports = new ArrayList<>();

        Post(String id, String owner, String createdAt) {
            this.id = id;
            this.owner = owner;
            this.createdAt = createdAt;
        }
    }

    private static final class Comment {
        String id, contentid, text, createdAt, uid, replyUid;
    }

    private static final class Message {
        String id, to, type, from, contentid, title, text, createdAt;
        boolean read;
    }

    private static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, byte[]> files = new HashMap<>();
    private final Catalogue catalogue;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private int nextUid = 1, nextPost = 1, nextId = 1;
    private HttpServer http;
    private ExecutorService executor;
    private String base;

    public InstaPageServer() {
        this(new File("stubs/server-data"));
    }

    public InstaPageServer(File dataDir) {
        try {
            catalogue = new Catalogue(dataDir, files);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the catalogue in " + dataDir, e);
        }
    }

    public void start() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "InstaPageServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.startsWith("files/") || path.startsWith("pages/")) {
                byte[] content;
                synchronized (this) {
                    content = path.startsWith("files/") ? files.get(path.substring(6)) : pageHtml(posts.get(path.substring(6)));
                }
                if (content == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(path), content);
                }
                return;
            }
            Request req = new Request(exchange);
            JSONObject answer;
            synchronized (this) {
                try {
                    answer = api(path, req);
                } catch (ApiError e) {
                    answer = new JSONObject().put("code", e.code).put("error", e.getMessage());
                }
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.startsWith("pages/") || p.endsWith(".html")) return "text/html; charset=utf-8";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".zip")) return "application/zip";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".js")) return "application/javascript";
        return "application/octet-stream";
    }

    private JSONObject api(String path, Request req) throws Exception {
        switch (path) {
            case "users/oauth": return oauth(req);
            case "users/logout":
                me(req);
                tokens.remove(req.token);
                return ok(null);
            case "users/info": return ok(userJson(me(req)));
            case "users/edit": return ok(userJson(edit(req)));
            case "users/follow":
            case "users/unfollow": {
                User me = me(req);
                for (String uid : req.param("starUids").split(",")) {
                    User star = user(uid.trim());
                    if (path.equals("users/unfollow")) {
                        me.stars.remove(star.uid);
                    } else if (!star.uid.equals(me.uid) && me.stars.add(star.uid)) {
                        message(star.uid, "addfans", me.uid, null, "");
                    }
                }
                return ok(null);
            }
            case "users/fans":
            case "users/stars": return followList(req, path.equals("users/fans"));
            case "users/timeline": {
                User me = me(req);
                List<JSONObject> rows = new ArrayList<>();
                for (Post p : newestPosts()) {
                    if (p.owner != null && me.stars.contains(p.owner) && p.isPublic.equals("1")) rows.add(postJson(p));
                }
                return paged(rows, req);
            }
            case "posts/lists": {
                List<JSONObject> rows = new ArrayList<>();
                for (Post p : newestPosts()) {
                    if (p.owner != null && p.isPublic.equals("1")) rows.add(postJson(p));
                }
                return paged(rows, req);
            }
            case "profiles/info": {
                User u = user(req.param("uid"));
                User viewer = viewer(req);
                return ok(new JSONObject().put("userinfo", userJson(u)).put("fansNum", String.valueOf(fans(u).size()))
                        .put("starNum", String.valueOf(u.stars.size()))
                        .put("isFans", viewer != null && u.stars.contains(viewer.uid) ? "1" : "0")
                        .put("isMe", viewer == u ? 1 : 0)
                        .put("isStar", viewer != null && viewer.stars.contains(u.uid) ? 1 : 0));
            }
            case "profiles/posts": {
                User u = user(req.param("uid"));
                boolean isMe = viewer(req) == u;
                List<JSONObject> rows = new ArrayList<>();
                for (Post p : newestPosts()) {
                    if (u.uid.equals(p.owner) && (isMe || p.isPublic.equals("1"))) rows.add(postJson(p));
                }
                JSONObject answer = paged(rows, req);
                answer.getJSONObject("meta").put("isMe", isMe ? 1 : 0);
                return answer;
            }
            case "posts/edit": {
                Post p = owned(req, req.param("contentid"));
                return ok(new JSONObject().put("contentid", p.id).put("body", p.body).put("webid", p.id).put("params", p.body));
            }
            case "posts/info": {
                Post p = post(req.param("contentid"));
                User viewer = viewer(req);
                return ok(new JSONObject().put("contentid", p.id).put("isLiked", viewer != null && p.likes.contains(viewer.uid) ? "1" : "0")
                        .put("data", counts(p)));
            }
            case "posts/like": {
                User me = me(req);
                Post p = post(req.param("contentid"));
                if (!req.param("isLiked").equals("1")) {
                    p.likes.remove(me.uid);
                } else if (p.likes.add(me.uid) && p.owner != null && !p.owner.equals(me.uid)) {
                    message(p.owner, "like", me.uid, p, "");
                }
                return ok(null);
            }
            case "posts/report": {
                User viewer = viewer(req);
                post(req.param("contentid")).reports.add(viewer == null ? "" : viewer.uid);
                return ok(null);
            }
            case "posts/create": return publish(req);
            case "posts/del": return delete(req, req.param("contentid"));
            case "posts/publics":
                owned(req, req.param("contentid")).isPublic = req.param("public").equals("0") ? "0" : "1";
                return ok(null);
            case "posts/private":
                owned(req, req.param("id")).isPublic = req.param("private").equals("1") ? "0" : "1";
                return ok(null);
            case "comments/lists": {
                List<JSONObject> rows = new ArrayList<>();
                List<Comment> comments = new ArrayList<>(post(req.param("contentid")).comments);
                Collections.reverse(comments);
                for (Comment c : comments) rows.add(commentJson(c));
                return paged(rows, req);
            }
            case "comments/create": return comment(req);
            case "notifications/unread": return ok(new JSONObject().put("total", unread(me(req))));
            case "notifications/count": return ok(new JSONObject().put("msgcount", unread(me(req))));
            case "notifications/lists": {
                User me = me(req);
                List<Message> mine = new ArrayList<>();
                for (Message m : messages) {
                    if (m.to.equals(me.uid)) mine.add(0, m);
                }
                List<JSONObject> rows = new ArrayList<>();
                for (Message m : mine) rows.add(messageJson(m));
                JSONObject answer = paged(rows, req);
                int skip = req.intParam("skip", 0);
                for (int i = skip; i < Math.min(mine.size(), skip + req.intParam("limit", 20)); i++) mine.get(i).read = true;
                return answer;
            }
            case "musics/lists": return ok(catalogue.musicGroups(base));
            case "musics/search": return ok(catalogue.searchMusic(req.param("keyword"), base));
            case "musics/upload": {
                Request.Upload music = req.files.get("music");
                if (music == null) return new JSONObject().put("status", 0).put("error", "no music file");
                String name = "music/" + (nextId++) + ".mp3";
                files.put(name, music.bytes);
                return new JSONObject().put("status", 1).put("data", new JSONObject().put("url", base + "files/" + name));
            }
            case "albums/lists": return ok(catalogue.albumGroups(base));
            case "templates/lists": return ok(catalogue.templateGroups(req.param("albumId"), base));
            case "jsengine/config": return ok(catalogue.jsConfig(base));
            default:
                if (path.startsWith("posts/delete/")) return delete(req, path.substring("posts/delete/".length()));
                throw new ApiError(404, "no such endpoint: " + path);
        }
    }

    // ---- users

    private JSONObject oauth(Request req) throws Exception {
        String from = req.param("from"), ouid = req.param("ouid");
        if (ouid.isEmpty()) throw new ApiError(400, "ouid missing");
        User u = null;
        for (User x : users.values()) {
            if (x.from.equals(from) && x.ouid.equals(ouid)) u = x;
        }
        boolean first = u == null;
        if (first) {
            u = new User(String.valueOf(nextUid++), from, ouid);
            u.uname = req.param("uname");
            u.gender = req.param("gender");
            u.icon = req.param("icon");
            users.put(u.uid, u);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.uid);
        return ok(new JSONObject().put("userinfo", userJson(u).put("auth", token).put("isFirstAuth", first ? "1" : "0")));
    }

    private User edit(Request req) throws Exception {
        User u = me(req);
        if (req.params.containsKey("uname")) u.uname = req.param("uname");
        if (req.params.containsKey("desc")) u.desc = req.param("desc");
        if (req.params.containsKey("gender")) u.gender = req.param("gender");
        Request.Upload icon = req.files.get("icon");
        if (icon != null) {
            boolean png = icon.bytes.length > 0 && icon.bytes[0] == (byte) 0x89;
            String name = "icons/" + u.uid + "-" + (nextId++) + (png ? ".png" : ".jpg");
            files.put(name, icon.bytes);
            u.icon = base + "files/" + name;
        }
        return u;
    }

    private JSONObject followList(Request req, boolean fans) throws Exception {
        User of = req.has("uid") ? user(req.param("uid")) : me(req);
        User viewer = viewer(req);
        List<User> list = new ArrayList<>();
        if (fans) {
            list.addAll(fans(of));
        } else {
            for (String uid : of.stars) list.add(users.get(uid));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (User u : list) rows.add(userJson(u).put("isStar", viewer != null && viewer.stars.contains(u.uid) ? "1" : "0"));
        return paged(rows, req);
    }

    private List<User> fans(User u) {
        List<User> fans = new ArrayList<>();
        for (User x : users.values()) {
            if (x.stars.contains(u.uid)) fans.add(x);
        }
        return fans;
    }

    private User viewer(Request req) {
        String uid = req.token == null ? null : tokens.get(req.token);
        return uid == null ? null : users.get(uid);
    }

    private User me(Request req) throws ApiError {
        User u = viewer(req);
        if (u == null) throw new ApiError(401, "not signed in");
        return u;
    }

    private User user(String uid) throws ApiError {
        User u = users.get(uid);
        if (u == null) throw new ApiError(404, "no such user: " + uid);
        return u;
    }

    private JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("uid", u.uid).put("uname", u.uname).put("icon", u.icon.isEmpty() ? base + "files/avatar.png" : u.icon)
                .put("gender", u.gender).put("desc", u.desc);
    }

    // ---- pages

    private JSONObject publish(Request req) throws Exception {
        User owner = viewer(req);
        Request.Upload zip = req.files.get("picsZip");
        if (zip == null) throw new ApiError(400, "picsZip missing");
        JSONObject album;
        try {
            album = new JSONObject(req.param("content"));
        } catch (Exception e) {
            throw new ApiError(400, "content is not the album JSON");
        }
        Post p;
        if (req.param("contentid").isEmpty() || req.param("contentid").equals("0")) {
            p = new Post(String.valueOf(nextPost++), owner == null ? null : owner.uid, String.valueOf(System.currentTimeMillis()));
            posts.put(p.id, p);
        } else {
            p = owned(req, req.param("contentid"));
            removeFiles(p);
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.isDirectory()) continue;
                String name = e.getName().substring(e.getName().lastIndexOf('/') + 1);
                files.put(p.id + "/" + name, in.readAllBytes());
                p.files.add(name);
            }
        }
        p.title = req.param("title");
        p.isPublic = req.param("public").equals("0") ? "0" : "1";
        p.albumId = album.optString("albumId");
        p.landscape = album.optString("layerType").equals("1") ? "1" : "0";
        JSONArray pages = album.optJSONArray("page");
        for (int i = 0; pages != null && i < pages.length(); i++) {
            JSONArray images = pages.getJSONObject(i).optJSONArray("image");
            for (int j = 0; images != null && j < images.length(); j++) {
                JSONObject image = images.getJSONObject(j);
                for (String key : new String[]{"fileUrl", "filterFileUrl"}) {
                    String v = image.optString(key);
                    String name = v.substring(v.lastIndexOf('/') + 1);
                    if (!name.isEmpty() && p.files.contains(name)) image.put(key, fileUrl(p, name));
                }
            }
        }
        p.body = album.toString();
        p.icon = base + "files/icon.png";
        for (String name : p.files) {
            if (name.toLowerCase().matches(".*\\.(png|jpe?g|gif|webp)")) {
                p.icon = fileUrl(p, name);
                break;
            }
        }
        return ok(new JSONObject().put("url", base + "pages/" + p.id).put("iconurl", p.icon).put("contentid", p.id));
    }

    private JSONObject delete(Request req, String contentid) throws Exception {
        Post p = owned(req, contentid);
        removeFiles(p);
        posts.remove(p.id);
        return ok(null);
    }

    private void removeFiles(Post p) {
        for (String name : p.files) files.remove(p.id + "/" + name);
        p.files.clear();
    }

    private String fileUrl(Post p, String name) {
        return base + "files/" + p.id + "/" + name;
    }

    private Post post(String contentid) throws ApiError {
        Post p = posts.get(contentid);
        if (p == null) throw new ApiError(404, "no such page: " + contentid);
        return p;
    }

    private Post owned(Request req, String contentid) throws ApiError {
        Post p = post(contentid);
        User viewer = viewer(req);
        if (!Objects.equals(p.owner, viewer == null ? null : viewer.uid)) throw new ApiError(403, "not your page");
        return p;
    }

    private List<Post> newestPosts() {
        List<Post> list = new ArrayList<>(posts.values());
        Collections.reverse(list);
        return list;
    }

    private JSONObject postJson(Post p) throws Exception {
        return new JSONObject().put("contentid", p.id).put("title", p.title).put("url", base + "pages/" + p.id)
                .put("albumid", p.albumId).put("thumbImg", p.icon).put("createdAt", p.createdAt)
                .put("isLandscape", p.landscape).put("isPublic", p.isPublic).put("user", userJson(users.get(p.owner)))
                .put("data", counts(p)).put("album", catalogue.albumStyle(p.albumId, base));
    }

    private JSONObject counts(Post p) throws Exception {
        return new JSONObject().put("postLikes", String.valueOf(p.likes.size())).put("postComments", String.valueOf(p.comments.size()));
    }

    private byte[] pageHtml(Post p) {
        if (p == null) return null;
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(p.title)).append("</title></head><body><h1>").append(escape(p.title)).append("</h1>\n");
        for (String name : p.files) html.append("<img src=\"").append(escape(fileUrl(p, name))).append("\">\n");
        return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- comments and messages

    private JSONObject comment(Request req) throws Exception {
        User me = me(req);
        Post p = post(req.param("contentid"));
        Comment c = new Comment();
        c.id = String.valueOf(nextId++);
        c.contentid = p.id;
        c.text = req.param("text");
        c.createdAt = String.valueOf(System.currentTimeMillis());
        c.uid = me.uid;
        c.replyUid = req.has("replyUid") ? user(req.param("replyUid")).uid : null;
        p.comments.add(c);
        if (p.owner != null && !p.owner.equals(me.uid) && !p.owner.equals(c.replyUid)) message(p.owner, "comment", me.uid, p, c.text);
        if (c.replyUid != null && !c.replyUid.equals(me.uid)) message(c.replyUid, "reply", me.uid, p, c.text);
        return ok(commentJson(c));
    }

    private JSONObject commentJson(Comment c) throws Exception {
        JSONObject json = new JSONObject().put("id", c.id).put("contentid", c.contentid).put("text", c.text)
                .put("createdAt", c.createdAt).put("user", userJson(users.get(c.uid)));
        return c.replyUid == null ? json : json.put("replyUser", userJson(users.get(c.replyUid)));
    }

    private void message(String to, String type, String from, Post p, String text) {
        Message m = new Message();
        m.id = String.valueOf(nextId++);
        m.to = to;
        m.type = type;
        m.from = from;
        m.contentid = p == null ? "" : p.id;
        m.title = p == null ? "" : p.title;
        m.text = text;
        m.createdAt = String.valueOf(System.currentTimeMillis());
        messages.add(m);
    }

    private int unread(User u) {
        int n = 0;
        for (Message m : messages) {
            if (m.to.equals(u.uid) && !m.read) n++;
        }
        return n;
    }

    private JSONObject messageJson(Message m) throws Exception {
        return new JSONObject().put("id", m.id).put("type", m.type).put("user", userJson(users.get(m.from)))
                .put("contentid", m.contentid).put("title", m.title).put("text", m.text)
                .put("createdAt", m.createdAt).put("isRead", m.read ? "1" : "0");
    }

    // ---- answers

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("code", 200).put("data", data == null ? new JSONObject() : data).put("meta", new JSONObject());
    }

    private static JSONObject paged(List<JSONObject> rows, Request req) throws Exception {
        int skip = req.intParam("skip", 0), limit = req.intParam("limit", 20);
        JSONArray page = new JSONArray();
        for (int i = skip; i < Math.min(rows.size(), skip + limit); i++) page.put(rows.get(i));
        JSONObject answer = ok(page);
        answer.getJSONObject("meta").put("total", rows.size()).put("mixid", 0);
        return answer;
    }
}
