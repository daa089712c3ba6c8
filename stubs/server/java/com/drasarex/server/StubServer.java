package com.drasarex.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the photo-album backend, which cannot be had: an HTTP server on 127.0.0.1 that
 * answers exactly the calls the app makes (oauth, then the API table's endpoints under /api/, and
 * the portrait files under /portrait/). State is in memory (Store), seeded from
 * stubs/server/seed.json at every start; files are generated per id (Payloads).
 *
 * JSON replies carry retCode (0 = success) and comment (the Chinese text the app shows). Binary
 * replies carry Content-Length; videos answer Range requests with 206. A token from oauth is sent
 * as the query parameter "token" on every call; most calls need it signed in (user.signin).
 *
 * Tests: {@code StubServer server = StubServer.start(18080); ... server.stop();}
 * Shell: {@code java ... com.drasarex.server.StubServer [port]} (default 18080).
 */
public class StubServer {

    public static final int DEFAULT_PORT = 18080;
    static final String SEED_FILE = "stubs/server/seed.json";
    /** Token lifetime in seconds (ApiManager.expire). */
    static final int TOKEN_EXPIRE = 7200;

    /** The entries of the app's API table (Apis.ApisBean) that the app calls, group -> names. */
    private static final Map<String, List<String>> API_TABLE = new LinkedHashMap<>();

    static {
        API_TABLE.put("auth", Arrays.asList("keepAlive", "expire"));
        API_TABLE.put("user", Arrays.asList("getVerifyCode", "signin", "signout",
                "setBasicInfo", "modifyPassword", "setPortrait", "resetPassword"));
        API_TABLE.put("album", Arrays.asList("list", "share", "accept", "getAllShared", "getByShareCode"));
        API_TABLE.put("resource", Arrays.asList("getCover", "getEffect", "getRecoImage", "getVideo", "getKey"));
        API_TABLE.put("shareCodeRes", Arrays.asList("getVideo", "getKey"));
        API_TABLE.put("message", Arrays.asList("list", "getSharedAlbumCover", "getLastUUID"));
        API_TABLE.put("legal", Arrays.asList("protocol"));
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Payloads payloads = new Payloads();
    private final String baseUrl;
    private final Gson gson = new Gson();

    private StubServer(int port, Store store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts a server with fresh state from the seed file. */
    public static StubServer start(int port) {
        try {
            StubServer stubServer = new StubServer(port, Store.load(Paths.get(SEED_FILE)));
            stubServer.server.start();
            return stubServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public Store store() {
        return store;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer stubServer = start(port);
        System.out.println("[StubServer] listening on " + stubServer.baseUrl + " (seed " + SEED_FILE + ")");
    }

    // ------------------------------------------------------------------ dispatch

    /** One request: its query and form/multipart parameters, and the uploaded file if any. */
    private static class Call {
        final HttpExchange exchange;
        final Map<String, String> params = new HashMap<>();
        byte[] file;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
        }

        String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        int intParam(String name, int fallback) {
            try {
                String value = param(name);
                return value == null ? fallback : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            Call call = new Call(exchange);
            readParams(call);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/oauth")) {
                oauth(call);
            } else if (path.startsWith("/api/")) {
                api(call, path.substring("/api/".length()));
            } else if (path.startsWith("/portrait/")) {
                portrait(call, path.substring("/portrait/".length()));
            } else {
                fail(call, 404, 404, "接口不存在");
            }
        } catch (IOException e) {
            // the client went away (a cancelled call): nothing to answer
            System.out.println("[StubServer] " + exchange.getRequestURI().getPath() + ": " + e);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(exchange, 500, result(500, "服务器错误"));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            exchange.close();
        }
    }

    private void api(Call call, String endpoint) throws IOException {
        switch (endpoint) {
            case "auth.keepAlive": keepAlive(call); break;
            case "auth.expire": expire(call); break;
            case "user.signin": signin(call); break;
            case "user.signout": signout(call); break;
            case "user.getVerifyCode": getVerifyCode(call); break;
            case "user.resetPassword": resetPassword(call); break;
            case "user.modifyPassword": modifyPassword(call); break;
            case "user.setBasicInfo": setBasicInfo(call); break;
            case "user.setPortrait": setPortrait(call); break;
            case "album.list": albumList(call); break;
            case "album.getAllShared": getAllShared(call); break;
            case "album.share": share(call); break;
            case "album.accept": accept(call); break;
            case "album.getByShareCode": getByShareCode(call); break;
            case "resource.getCover": getCover(call); break;
            case "resource.getKey": getKey(call); break;
            case "resource.getRecoImage": getRecoImage(call); break;
            case "resource.getVideo": getVideo(call); break;
            case "resource.getEffect": getEffect(call); break;
            case "shareCodeRes.getKey": shareCodeKey(call); break;
            case "shareCodeRes.getVideo": shareCodeVideo(call); break;
            case "message.list": messageList(call); break;
            case "message.getLastUUID": getLastUUID(call); break;
            case "message.getSharedAlbumCover": getSharedAlbumCover(call); break;
            case "legal.protocol": protocol(call); break;
            default: fail(call, 404, 404, "接口不存在"); break;
        }
    }

    // ------------------------------------------------------------------ auth

    /** oauth(appKey, nonce, timestamp, signature = md5(appKey + nonce + timestamp)) -> ApiManager. */
    private void oauth(Call call) throws IOException {
        String appKey = call.param("appKey");
        String nonce = call.param("nonce");
        String timestamp = call.param("timestamp");
        String signature = call.param("signature");
        if (appKey == null || !appKey.equals(store.appKey())) {
            json(call, result(1, "应用未授权"));
            return;
        }
        if (!signed(appKey, nonce, timestamp, signature)) {
            json(call, result(1, "签名错误"));
            return;
        }
        Store.Session session = store.newSession(TOKEN_EXPIRE * 1000L);
        JsonObject reply = result(0, "");
        reply.addProperty("token", session.token);
        reply.addProperty("expire", TOKEN_EXPIRE);
        JsonObject apis = new JsonObject();
        for (Map.Entry<String, List<String>> group : API_TABLE.entrySet()) {
            JsonObject entries = new JsonObject();
            for (String name : group.getValue()) {
                entries.addProperty(name, baseUrl + "api/" + group.getKey() + "." + name);
            }
            apis.add(group.getKey(), entries);
        }
        reply.add("apis", apis);
        json(call, reply);
    }

    private static boolean signed(String appKey, String nonce, String timestamp, String signature) {
        return nonce != null && timestamp != null && signature != null
                && Store.md5(appKey + nonce + timestamp).equalsIgnoreCase(signature);
    }

    /** keepAlive(token): a signed-in token lives another TOKEN_EXPIRE seconds. */
    private void keepAlive(Call call) throws IOException {
        Store.Session session = signedIn(call, false);
        if (session == null) {
            return;
        }
        store.renew(session, TOKEN_EXPIRE * 1000L);
        json(call, result(0, ""));
    }

    /** expire(token): ends the token. */
    private void expire(Call call) throws IOException {
        Store.Session session = anySession(call, false);
        if (session == null) {
            return;
        }
        store.endSession(session.token);
        json(call, result(0, "已退出"));
    }

    // ------------------------------------------------------------------ user

    /** signin(mobile, password = md5) -> UserRes; binds the oauth token to the user. */
    private void signin(Call call) throws IOException {
        Store.Session session = anySession(call, false);
        if (session == null) {
            return;
        }
        Store.User user = store.user(call.param("mobile"));
        if (user == null || !store.checkPassword(user, call.param("password"))) {
            json(call, result(1, "手机号或密码错误"));
            return;
        }
        store.signIn(session, user);
        JsonObject reply = result(0, "登录成功");
        reply.add("info", userInfo(user));
        json(call, reply);
    }

    /** signout(appKey, nonce, timestamp, signature, token) -> SimpleRes; ends the token. */
    private void signout(Call call) throws IOException {
        Store.Session session = anySession(call, false);
        if (session == null) {
            return;
        }
        String appKey = call.param("appKey");
        if (appKey == null || !appKey.equals(store.appKey())
                || !signed(appKey, call.param("nonce"), call.param("timestamp"), call.param("signature"))) {
            json(call, result(1, "签名错误"));
            return;
        }
        store.endSession(session.token);
        json(call, result(0, "退出成功"));
    }

    /** getVerifyCode(type, mobile, usage): a 6-digit code, printed here and kept for the mobile. */
    private void getVerifyCode(Call call) throws IOException {
        if (anySession(call, false) == null) {
            return;
        }
        String mobile = mobile(call.param("mobile"));
        if (mobile == null || mobile.length() != 11) {
            json(call, result(1, "手机号错误"));
            return;
        }
        if (store.user(mobile) == null) {
            json(call, result(1, "该手机号未注册"));
            return;
        }
        String code = store.newVerifyCode(mobile);
        System.out.println("[StubServer] 验证码 " + mobile + ": " + code);
        json(call, result(0, "验证码已发送"));
    }

    /** resetPassword(verifyCode, password = md5): the code names the mobile. */
    private void resetPassword(Call call) throws IOException {
        if (anySession(call, false) == null) {
            return;
        }
        String code = call.param("verifyCode");
        String password = call.param("password");
        if (code == null || password == null) {
            json(call, result(1, "验证码和密码不能为空"));
            return;
        }
        String mobile = store.useVerifyCode(code.trim());
        Store.User user = mobile == null ? null : store.user(mobile);
        if (user == null) {
            json(call, result(1, "验证码错误"));
            return;
        }
        store.setPassword(user, password);
        json(call, result(0, "密码重置成功"));
    }

    /** modifyPassword(oldPassword, newPassword), both md5. */
    private void modifyPassword(Call call) throws IOException {
        Store.Session session = signedIn(call, false);
        if (session == null) {
            return;
        }
        Store.User user = store.user(session.mobile);
        String newPassword = call.param("newPassword");
        if (!store.checkPassword(user, call.param("oldPassword"))) {
            json(call, result(1, "原密码错误"));
            return;
        }
        if (newPassword == null) {
            json(call, result(1, "新密码不能为空"));
            return;
        }
        store.setPassword(user, newPassword);
        json(call, result(0, "密码修改成功"));
    }

    /** setBasicInfo(name): 1 to 12 characters. */
    private void setBasicInfo(Call call) throws IOException {
        Store.Session session = signedIn(call, false);
        if (session == null) {
            return;
        }
        String name = call.param("name");
        name = name == null ? "" : name.trim();
        int length = name.codePointCount(0, name.length());
        if (length < 1 || length > 12) {
            json(call, result(1, "名称长度应为1到12个字符"));
            return;
        }
        store.setName(store.user(session.mobile), name);
        json(call, result(0, "修改成功"));
    }

    /** setPortrait(multipart file "portrait") -> PortraitResult with the new portrait URL. */
    private void setPortrait(Call call) throws IOException {
        Store.Session session = signedIn(call, false);
        if (session == null) {
            return;
        }
        String type = imageType(call.file);
        if (type == null) {
            json(call, result(1, "请上传图片"));
            return;
        }
        String name = store.setPortrait(store.user(session.mobile), call.file, type.equals("image/png") ? "png" : "jpg");
        JsonObject reply = result(0, "上传成功");
        reply.addProperty("portrait", baseUrl + "portrait/" + name);
        json(call, reply);
    }

    /** /portrait/<name>: an uploaded portrait, or the generated one of a seed user. */
    private void portrait(Call call, String name) throws IOException {
        if (signedIn(call, true) == null) {
            return;
        }
        byte[] uploaded = store.uploadedPortrait(name);
        if (uploaded != null) {
            binary(call, uploaded, imageType(uploaded));
        } else if (store.isCurrentPortrait(name)) {
            binary(call, payloads.portrait(name), "image/png");
        } else {
            fail(call, 404, 404, "头像不存在");
        }
    }

    // ------------------------------------------------------------------ album

    /** album.list(page, size) -> AlbumList of the user's own albums. */
    private void albumList(Call call) throws IOException {
        Store.Session session = signedIn(call, false);
        if (session == null) {
            return;
        }
        int page = Math.max(0, call.intParam("page", 0));
        int size = call.intParam("size", 20);
        if (size <= 0) {
            size = 20;
        }
        List<Store.Album> albums = store.ownAlbums(session.mobile);
        int from = Math.min(albums.size(), page * size);
        int to = Math.min(albums.size(), from + size);
        json(call, albumList(albums.subList(from, to), 1));
    }

    /** album.getAllShared -> AlbumList of the albums the user accepted from friends. */
    private void getAllShared(Call call) throws IOException {
        Store.Session session = signedIn(call, false);
        if (session == null) {
            return;
        }
        json(call, albumList(store.sharedAlbums(store.user(session.mobile)), 0));
    }

    /** share(albumID, mobile): a type-1 message for the friend. */
    private void share(Call call) throws IOException {
        Store.Session session = signedIn(call, false);
        if (session == null) {
            return;
        }
        Store.Album album = store.album(call.intParam("albumID", 0));
        if (album == null || !album.getOwner().equals(session.mobile)) {
            json(call, result(1, "相册不存在"));
            return;
        }
        String mobile = mobile(call.param("mobile"));
        if (mobile == null) {
            json(call, result(1, "请输入手机号"));
            return;
        }
        if (mobile.equals(session.mobile)) {
            json(call, result(1, "不能分享给自己"));
            return;
        }
        if (store.user(mobile) == null) {
            json(call, result(1, "该手机号未注册"));
            return;
        }
        Store.User sender = store.user(session.mobile);
        store.addMessage(mobile, sender.getMobile(), 1, "好友分享",
                sender.getName() + "分享了相册《" + album.getName() + "》给你", album.getId(), null);
        json(call, result(0, "分享成功"));
    }

    /** accept(uuid): the shared album of that message joins the user's shared albums. */
    private void accept(Call call) throws IOException {
        Store.Session session = signedIn(call, false);
        if (session == null) {
            return;
        }
        Store.Message message = store.message(call.param("uuid"));
        if (message == null || message.getType() != 1 || !message.getTo().equals(session.mobile)) {
            json(call, result(1, "分享不存在"));
            return;
        }
        Store.Album album = store.album(message.getAlbumID());
        if (album == null) {
            json(call, result(1, "相册已不存在"));
            return;
        }
        if (album.getOwner().equals(session.mobile)) {
            json(call, result(1, "这是你自己的相册"));
            return;
        }
        store.addShared(store.user(session.mobile), album);
        json(call, result(0, "已接收"));
    }

    /** getByShareCode(shareCode) -> one ItemsBean with retCode/comment and its ars (oauth token is enough). */
    private void getByShareCode(Call call) throws IOException {
        if (anySession(call, false) == null) {
            return;
        }
        Store.Album album = store.albumByShareCode(call.param("shareCode"));
        if (album == null) {
            json(call, result(1, "分享码无效"));
            return;
        }
        JsonObject reply = album(album, 1);
        reply.addProperty("retCode", 0);
        reply.addProperty("comment", "");
        json(call, reply);
    }

    // ------------------------------------------------------------------ resource

    /** resource.getCover(albumID) -> PNG. */
    private void getCover(Call call) throws IOException {
        Store.Session session = signedIn(call, true);
        if (session == null) {
            return;
        }
        Store.Album album = store.album(call.intParam("albumID", 0));
        if (album == null || !store.canSee(session.mobile, album)) {
            fail(call, 404, 404, "相册不存在");
            return;
        }
        binary(call, payloads.cover(album.getCoverID(), 600), "image/png");
    }

    /** resource.getKey(arsID) -> key file. */
    private void getKey(Call call) throws IOException {
        Store.Photo photo = visiblePhoto(call);
        if (photo != null) {
            binary(call, payloads.key(photo), "application/octet-stream");
        }
    }

    /** resource.getRecoImage(arsID) -> PNG of the printed photo. */
    private void getRecoImage(Call call) throws IOException {
        Store.Photo photo = visiblePhoto(call);
        if (photo != null) {
            binary(call, payloads.photo(photo), "image/png");
        }
    }

    /** resource.getVideo(arsID) -> mp4, Range aware. */
    private void getVideo(Call call) throws IOException {
        Store.Photo photo = visiblePhoto(call);
        if (photo != null) {
            video(call, payloads.video(photo.getId()), "\"v" + photo.getId() + "\"");
        }
    }

    /** resource.getEffect(effectID) -> PNG (effect pictures are not private: an oauth token is enough). */
    private void getEffect(Call call) throws IOException {
        if (anySession(call, true) == null) {
            return;
        }
        int effectId = call.intParam("effectID", 0);
        if (!store.isEffect(effectId)) {
            fail(call, 404, 404, "效果不存在");
            return;
        }
        binary(call, payloads.effect(effectId), "image/png");
    }

    private Store.Photo visiblePhoto(Call call) throws IOException {
        Store.Session session = signedIn(call, true);
        if (session == null) {
            return null;
        }
        int arsId = call.intParam("arsID", 0);
        Store.Album album = store.albumOfPhoto(arsId);
        if (album == null || !store.canSee(session.mobile, album)) {
            fail(call, 404, 404, "照片不存在");
            return null;
        }
        return store.photo(arsId);
    }

    /** shareCodeRes.getKey(shareCode, arsID) -> key file. */
    private void shareCodeKey(Call call) throws IOException {
        Store.Photo photo = sharedPhoto(call);
        if (photo != null) {
            binary(call, payloads.key(photo), "application/octet-stream");
        }
    }

    /** shareCodeRes.getVideo(shareCode, arsID) -> mp4, Range aware. */
    private void shareCodeVideo(Call call) throws IOException {
        Store.Photo photo = sharedPhoto(call);
        if (photo != null) {
            video(call, payloads.video(photo.getId()), "\"v" + photo.getId() + "\"");
        }
    }

    private Store.Photo sharedPhoto(Call call) throws IOException {
        if (anySession(call, true) == null) {
            return null;
        }
        Store.Album album = store.albumByShareCode(call.param("shareCode"));
        int arsId = call.intParam("arsID", 0);
        if (album == null || store.albumOfPhoto(arsId) != album) {
            fail(call, 404, 404, "照片不存在");
            return null;
        }
        return store.photo(arsId);
    }

    // ------------------------------------------------------------------ message

    /**
     * message.list(uuid, size) -> MessageList of the user's messages after uuid (all without one);
     * the user's read mark moves forward to the newest message delivered.
     */
    private void messageList(Call call) throws IOException {
        Store.Session session = signedIn(call, false);
        if (session == null) {
            return;
        }
        JsonArray list = new JsonArray();
        for (Store.Message message : store.deliver(store.user(session.mobile), call.param("uuid"), call.intParam("size", 0))) {
            list.add(message(message));
        }
        JsonObject reply = result(0, "");
        reply.add("messages", list);
        json(call, reply);
    }

    /**
     * message.getLastUUID -> {retCode, uuid}: the user's read mark, the newest message uuid that
     * message.list has delivered to the user (all zeros before any).
     */
    private void getLastUUID(Call call) throws IOException {
        Store.Session session = signedIn(call, false);
        if (session == null) {
            return;
        }
        JsonObject reply = result(0, "");
        reply.addProperty("uuid", store.readMark(store.user(session.mobile)));
        json(call, reply);
    }

    /** message.getSharedAlbumCover(uuid, size) -> PNG of the shared album's cover, size pixels wide. */
    private void getSharedAlbumCover(Call call) throws IOException {
        Store.Session session = signedIn(call, true);
        if (session == null) {
            return;
        }
        Store.Message message = store.message(call.param("uuid"));
        Store.Album album = message == null || !message.getTo().equals(session.mobile) ? null : store.album(message.getAlbumID());
        if (album == null) {
            fail(call, 404, 404, "相册不存在");
            return;
        }
        int width = Math.max(32, Math.min(1200, call.intParam("size", 500)));
        binary(call, payloads.cover(album.getCoverID(), width), "image/png");
    }

    /** legal.protocol -> the protocol page (any live token). */
    private void protocol(Call call) throws IOException {
        if (anySession(call, true) == null) {
            return;
        }
        binary(call, payloads.protocolPage(), "text/html; charset=utf-8");
    }

    // ------------------------------------------------------------------ JSON shapes

    private JsonObject result(int retCode, String comment) {
        JsonObject json = new JsonObject();
        json.addProperty("retCode", retCode);
        json.addProperty("comment", comment);
        return json;
    }

    /** UserRes.InfoBean */
    private JsonObject userInfo(Store.User user) {
        JsonObject info = new JsonObject();
        info.addProperty("mobile", user.getMobile());
        info.addProperty("name", user.getName());
        // a user who never set a portrait has none
        info.addProperty("portrait", user.getPortrait() == null ? null : baseUrl + "portrait/" + user.getPortrait());
        return info;
    }

    /** AlbumList */
    private JsonObject albumList(List<Store.Album> albums, int albumType) {
        JsonObject reply = result(0, "");
        JsonArray items = new JsonArray();
        for (Store.Album album : albums) {
            items.add(album(album, albumType));
        }
        reply.add("items", items);
        return reply;
    }

    /** AlbumList.ItemsBean; albumType 1 own, 0 shared. Resources of a photo are fetched by its ars id. */
    private JsonObject album(Store.Album album, int albumType) {
        Store.User owner = store.user(album.getOwner());
        JsonObject item = new JsonObject();
        item.addProperty("id", album.getId());
        item.addProperty("name", album.getName());
        item.addProperty("createTime", album.getCreateTime());
        item.addProperty("coverID", album.getCoverID());
        item.addProperty("customerID", owner == null ? 0 : owner.getId());
        item.addProperty("albumType", albumType);
        JsonArray ars = new JsonArray();
        for (Store.Photo photo : album.getPhotos()) {
            JsonObject bean = new JsonObject();
            bean.addProperty("id", photo.getId());
            bean.addProperty("albumID", album.getId());
            bean.addProperty("createTime", album.getCreateTime());
            bean.addProperty("effectID", photo.getEffectID());
            bean.addProperty("imageID", photo.getId());
            bean.addProperty("keyID", photo.getId());
            bean.addProperty("videoID", photo.getId());
            ars.add(bean);
        }
        item.add("ars", ars);
        return item;
    }

    /** MessageList.MessagesBean */
    private JsonObject message(Store.Message message) {
        JsonObject content = new JsonObject();
        content.addProperty("title", message.getTitle());
        content.addProperty("description", message.getDescription());
        if (message.getType() == 1) {
            Store.Album album = store.album(message.getAlbumID());
            Store.User sender = store.user(message.getFrom());
            content.addProperty("albumID", message.getAlbumID());
            content.addProperty("albumName", album == null ? "" : album.getName());
            content.addProperty("coverID", album == null ? 0 : album.getCoverID());
            content.addProperty("srcUserName", sender == null ? "" : sender.getName());
        }
        JsonObject bean = new JsonObject();
        bean.addProperty("uuid", message.getUuid());
        bean.addProperty("type", message.getType());
        bean.addProperty("createTime", message.getCreateTime());
        bean.add("content", content);
        return bean;
    }

    // ------------------------------------------------------------------ tokens

    /**
     * The live session of the call's token (oauth alone is enough), or null after answering
     * "not signed in". Binary endpoints answer with HTTP 401, JSON ones with retCode 401.
     */
    private Store.Session anySession(Call call, boolean binary) throws IOException {
        Store.Session session = store.session(call.param("token"));
        if (session == null) {
            fail(call, binary ? 401 : 200, 401, "登录已失效，请重新登录");
        }
        return session;
    }

    /** As anySession, but the token must have signed in. */
    private Store.Session signedIn(Call call, boolean binary) throws IOException {
        Store.Session session = store.session(call.param("token"));
        if (session == null || session.mobile == null) {
            fail(call, binary ? 401 : 200, 401, session == null ? "登录已失效，请重新登录" : "请先登录");
            return null;
        }
        return session;
    }

    // ------------------------------------------------------------------ HTTP

    private void fail(Call call, int status, int retCode, String comment) throws IOException {
        sendJson(call.exchange, status, result(retCode, comment));
    }

    private void json(Call call, JsonObject reply) throws IOException {
        sendJson(call.exchange, 200, reply);
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void binary(Call call, byte[] bytes, String contentType) throws IOException {
        send(call, 200, bytes, 0, bytes.length, contentType);
    }

    /** A video: "Range: bytes=a-b" (b may be left out) gets 206 with Content-Range, any other request 200. */
    private void video(Call call, byte[] bytes, String etag) throws IOException {
        Headers headers = call.exchange.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        headers.set("ETag", etag);
        String range = call.exchange.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
        int total = bytes.length;
        long start = m.matches() ? Long.parseLong(m.group(1)) : -1;
        long end = start < 0 || m.group(2).isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(m.group(2)));
        if (start < 0 || start > end) {
            send(call, 200, bytes, 0, bytes.length, "video/mp4");
            return;
        }
        headers.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        send(call, 206, bytes, (int) start, (int) (end - start + 1), "video/mp4");
    }

    private void send(Call call, int status, byte[] bytes, int offset, int length, String contentType) throws IOException {
        HttpExchange exchange = call.exchange;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, offset, length);
        }
    }

    // ------------------------------------------------------------------ request parsing

    private static void readParams(Call call) throws IOException {
        HttpExchange exchange = call.exchange;
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length == 0) {
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null) {
            return;
        }
        String type = contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), call.params);
        } else if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (m.find()) {
                parseMultipart(body, m.group(1), call);
            }
        }
    }

    private static void parseForm(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Text parts become parameters; the file part (one with a filename) becomes call.file. */
    private static void parseMultipart(byte[] body, String boundary, Call call) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (headers.contains("filename=")) {
                call.file = content;
            } else if (name.find()) {
                call.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Digits only; a leading 86 country code is dropped. */
    private static String mobile(String value) {
        if (value == null) {
            return null;
        }
        String digits = value.replaceAll("\\D", "");
        if (digits.length() == 13 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        return digits.isEmpty() ? null : digits;
    }

    /** image/png or image/jpeg from the file's first bytes, null when it is neither. */
    private static String imageType(byte[] bytes) {
        if (bytes == null || bytes.length < 100) {
            return null;
        }
        if ((bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        if ((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return null;
    }
}
