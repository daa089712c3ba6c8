package com.drasarex.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the photo-album backend's database (the real backend cannot be had): users, albums
 * with their photos (ars), messages and each user's read mark, sessions (tokens), verification
 * codes and uploaded portraits.
 * Held in memory only, seeded from stubs/server/seed.json at every start. Every method is
 * synchronized; the getters hand out copies of the lists, for tests to inspect.
 */
public class Store {

    /** Message uuids are this wide, zero-padded, so string order is time order. */
    static final int UUID_WIDTH = 20;
    static final String ZERO_UUID = String.format("%0" + UUID_WIDTH + "d", 0);
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static class User {
        private int id;
        private String mobile;
        /** Plain password as written in the seed; replaced by passwordMd5 on load. */
        private String password;
        private String passwordMd5;
        private String name;
        /** File name of the current portrait, served at /portrait/<name>. */
        private String portrait;
        /** Ids of albums that friends shared and this user accepted. */
        private List<Integer> shared = new ArrayList<>();
        /** Read mark: the newest message uuid that message.list has delivered to this user. */
        private String readMark = ZERO_UUID;

        public int getId() {
            return id;
        }

        public String getMobile() {
            return mobile;
        }

        public String getPasswordMd5() {
            return passwordMd5;
        }

        public String getName() {
            return name;
        }

        public String getPortrait() {
            return portrait;
        }

        public List<Integer> getShared() {
            return new ArrayList<>(shared);
        }
    }

    public static class Photo {
        private int id;
        private int effectID;
        /** Printed size in mm, written into the key file's header. */
        private int widthMm = 152;
        private int heightMm = 102;

        public int getId() {
            return id;
        }

        public int getEffectID() {
            return effectID;
        }

        public int getWidthMm() {
            return widthMm;
        }

        public int getHeightMm() {
            return heightMm;
        }
    }

    public static class Album {
        private int id;
        /** Owner's mobile. */
        private String owner;
        private String name;
        private String createTime;
        private int coverID;
        /** Null when the album has no share code. */
        private String shareCode;
        private List<Photo> photos = new ArrayList<>();

        public int getId() {
            return id;
        }

        public String getOwner() {
            return owner;
        }

        public String getName() {
            return name;
        }

        public String getCreateTime() {
            return createTime;
        }

        public int getCoverID() {
            return coverID;
        }

        public List<Photo> getPhotos() {
            return new ArrayList<>(photos);
        }
    }

    public static class Message {
        private String uuid;
        /** Receiver's mobile. */
        private String to;
        /** Sender's mobile (share messages). */
        private String from;
        /** 1: a friend shared an album, anything else: system message. */
        private int type;
        private String createTime;
        private String title;
        private String description;
        private int albumID;

        public String getUuid() {
            return uuid;
        }

        public String getTo() {
            return to;
        }

        public String getFrom() {
            return from;
        }

        public int getType() {
            return type;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public int getAlbumID() {
            return albumID;
        }
    }

    /** A token handed out by oauth; mobile is set by sign-in. */
    static class Session {
        final String token;
        String mobile;
        long expiresAt;

        Session(String token, long expiresAt) {
            this.token = token;
            this.expiresAt = expiresAt;
        }
    }

    private static class Seed {
        String appKey;
        List<User> users = new ArrayList<>();
        List<Album> albums = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
    }

    private final String appKey;
    private final List<User> users;
    private final List<Album> albums;
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> verifyCodes = new LinkedHashMap<>();
    private final Map<String, byte[]> uploadedPortraits = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastUuid = 0;
    private int portraitCounter = 0;

    private Store(Seed seed) {
        appKey = seed.appKey;
        users = seed.users;
        albums = seed.albums;
        for (User user : users) {
            user.passwordMd5 = md5(user.password);
            user.password = null;
            if (user.shared == null) {
                user.shared = new ArrayList<>();
            }
        }
        for (Message message : seed.messages) {
            addMessage(message.to, message.from, message.type, message.title, message.description,
                    message.albumID, message.createTime);
        }
    }

    static Store load(Path seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            Seed seed = new Gson().fromJson(reader, Seed.class);
            return new Store(seed);
        }
    }

    // ---------- inspection (tests) ----------

    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    public synchronized User user(String mobile) {
        for (User user : users) {
            if (user.mobile.equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    /** The verification code waiting for this mobile, or null. */
    public synchronized String lastVerifyCode(String mobile) {
        return verifyCodes.get(mobile);
    }

    // ---------- sessions ----------

    synchronized String appKey() {
        return appKey;
    }

    synchronized Session newSession(long lifetimeMillis) {
        String token = randomHex(16);
        Session session = new Session(token, System.currentTimeMillis() + lifetimeMillis);
        sessions.put(token, session);
        return session;
    }

    /** The live session of this token, or null (unknown, ended or expired). */
    synchronized Session session(String token) {
        if (token == null) {
            return null;
        }
        Session session = sessions.get(token);
        if (session != null && session.expiresAt < System.currentTimeMillis()) {
            sessions.remove(token);
            return null;
        }
        return session;
    }

    synchronized void signIn(Session session, User user) {
        session.mobile = user.mobile;
    }

    synchronized void renew(Session session, long lifetimeMillis) {
        session.expiresAt = System.currentTimeMillis() + lifetimeMillis;
    }

    synchronized void endSession(String token) {
        sessions.remove(token);
    }

    // ---------- users ----------

    synchronized boolean checkPassword(User user, String md5) {
        return md5 != null && user.passwordMd5.equalsIgnoreCase(md5);
    }

    synchronized void setPassword(User user, String md5) {
        user.passwordMd5 = md5.toLowerCase(Locale.ROOT);
    }

    synchronized void setName(User user, String name) {
        user.name = name;
    }

    /** Stores an uploaded portrait under a new name and makes it the user's portrait. */
    synchronized String setPortrait(User user, byte[] bytes, String extension) {
        portraitCounter++;
        String name = "p" + user.id + "-" + portraitCounter + "." + extension;
        uploadedPortraits.put(name, bytes);
        user.portrait = name;
        return name;
    }

    synchronized byte[] uploadedPortrait(String name) {
        return uploadedPortraits.get(name);
    }

    /** True when this is some user's current portrait name. */
    synchronized boolean isCurrentPortrait(String name) {
        for (User user : users) {
            if (name.equals(user.portrait)) {
                return true;
            }
        }
        return false;
    }

    synchronized String newVerifyCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(mobile, code);
        return code;
    }

    /** The mobile waiting for this code (the code is used up), or null. */
    synchronized String useVerifyCode(String code) {
        Iterator<Map.Entry<String, String>> iterator = verifyCodes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue().equals(code)) {
                iterator.remove();
                return entry.getKey();
            }
        }
        return null;
    }

    // ---------- albums ----------

    synchronized Album album(int id) {
        for (Album album : albums) {
            if (album.id == id) {
                return album;
            }
        }
        return null;
    }

    synchronized Album albumByShareCode(String shareCode) {
        for (Album album : albums) {
            if (album.shareCode != null && album.shareCode.equalsIgnoreCase(shareCode)) {
                return album;
            }
        }
        return null;
    }

    synchronized List<Album> ownAlbums(String mobile) {
        List<Album> list = new ArrayList<>();
        for (Album album : albums) {
            if (album.owner.equals(mobile)) {
                list.add(album);
            }
        }
        return list;
    }

    synchronized List<Album> sharedAlbums(User user) {
        List<Album> list = new ArrayList<>();
        for (Integer id : user.shared) {
            Album album = album(id);
            if (album != null) {
                list.add(album);
            }
        }
        return list;
    }

    /** Adds the album to the user's shared albums; false when it was there already. */
    synchronized boolean addShared(User user, Album album) {
        if (user.shared.contains(album.id)) {
            return false;
        }
        user.shared.add(album.id);
        return true;
    }

    /** The user owns the album or accepted it from a friend. */
    synchronized boolean canSee(String mobile, Album album) {
        if (album.owner.equals(mobile)) {
            return true;
        }
        User user = user(mobile);
        return user != null && user.shared.contains(album.id);
    }

    /** The album holding this photo, or null. */
    synchronized Album albumOfPhoto(int photoId) {
        for (Album album : albums) {
            for (Photo photo : album.photos) {
                if (photo.id == photoId) {
                    return album;
                }
            }
        }
        return null;
    }

    synchronized Photo photo(int photoId) {
        for (Album album : albums) {
            for (Photo photo : album.photos) {
                if (photo.id == photoId) {
                    return photo;
                }
            }
        }
        return null;
    }

    synchronized boolean isEffect(int effectId) {
        for (Album album : albums) {
            for (Photo photo : album.photos) {
                if (effectId != 0 && photo.effectID == effectId) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------- messages ----------

    synchronized Message addMessage(String to, String from, int type, String title, String description, int albumID, String createTime) {
        Message message = new Message();
        lastUuid++;
        message.uuid = String.format("%0" + UUID_WIDTH + "d", lastUuid);
        message.to = to;
        message.from = from;
        message.type = type;
        message.title = title;
        message.description = description;
        message.albumID = albumID;
        message.createTime = createTime != null ? createTime : now();
        messages.add(message);
        return message;
    }

    synchronized Message message(String uuid) {
        for (Message message : messages) {
            if (message.uuid.equals(uuid)) {
                return message;
            }
        }
        return null;
    }

    /**
     * The user's messages with a uuid greater than afterUuid (all when null), oldest first, at most
     * max (all when max <= 0); the user's read mark moves forward to the newest of them.
     */
    synchronized List<Message> deliver(User user, String afterUuid, int max) {
        List<Message> list = new ArrayList<>();
        for (Message message : messages) {
            if (message.to.equals(user.mobile) && (afterUuid == null || message.uuid.compareTo(afterUuid) > 0)) {
                list.add(message);
            }
        }
        Collections.sort(list, (a, b) -> a.uuid.compareTo(b.uuid));
        if (max > 0 && list.size() > max) {
            list = new ArrayList<>(list.subList(0, max));
        }
        if (!list.isEmpty() && list.get(list.size() - 1).uuid.compareTo(user.readMark) > 0) {
            user.readMark = list.get(list.size() - 1).uuid;
        }
        return list;
    }

    /** The newest message uuid that message.list has delivered to the user, all zeros before any. */
    synchronized String readMark(User user) {
        return user.readMark;
    }

    // ---------- helpers ----------

    static String now() {
        return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).format(new Date());
    }

    private String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        StringBuilder builder = new StringBuilder();
        for (byte b : buffer) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
