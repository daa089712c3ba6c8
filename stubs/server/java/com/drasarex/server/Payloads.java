package com.drasarex.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the backend's stored files (covers, photos, recognition keys, videos, effect
 * pictures, portraits, the protocol page): each is generated from its id, the same bytes every
 * time, and kept in a cache once made.
 */
class Payloads {

    private static final int KEY_SIZE = 256;
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** An album cover, width x (width * 2 / 3). */
    byte[] cover(int coverId, int width) {
        return cache.computeIfAbsent("cover:" + coverId + ":" + width,
                k -> png(width, width * 2 / 3, 1000003L * coverId, false));
    }

    /** The printed photo (recognition image), in the photo's proportions. */
    byte[] photo(Store.Photo photo) {
        return cache.computeIfAbsent("photo:" + photo.getId(),
                k -> png(480, 480 * photo.getHeightMm() / photo.getWidthMm(), 7919L * photo.getId(), false));
    }

    /** An effect picture drawn over the video: transparent background. */
    byte[] effect(int effectId) {
        return cache.computeIfAbsent("effect:" + effectId, k -> png(256, 256, 104729L * effectId, true));
    }

    byte[] portrait(String name) {
        return cache.computeIfAbsent("portrait:" + name, k -> png(200, 200, name.hashCode(), false));
    }

    /**
     * Key file: the header line "HIARQKEY 1 <width> <height>\n" (mm), then bytes derived from the
     * ars id, 256 bytes in all.
     */
    byte[] key(Store.Photo photo) {
        return cache.computeIfAbsent("key:" + photo.getId(), k -> {
            byte[] header = ("HIARQKEY 1 " + photo.getWidthMm() + " " + photo.getHeightMm() + "\n")
                    .getBytes(StandardCharsets.US_ASCII);
            byte[] key = new byte[KEY_SIZE];
            System.arraycopy(header, 0, key, 0, header.length);
            int pos = header.length;
            int block = 0;
            while (pos < KEY_SIZE) {
                byte[] digest = sha256("drasarex-key:" + photo.getId() + ":" + block++);
                int n = Math.min(digest.length, KEY_SIZE - pos);
                System.arraycopy(digest, 0, key, pos, n);
                pos += n;
            }
            return key;
        });
    }

    /** Video of one photo: an mp4 file-type box followed by bytes derived from the ars id (tens of KB). */
    byte[] video(int arsId) {
        return cache.computeIfAbsent("video:" + arsId, k -> {
            byte[] video = new byte[(32 + Math.floorMod(arsId, 16)) * 1024];
            new Random(31L * arsId + 17).nextBytes(video);
            byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0,
                    'm', 'p', '4', '2', 'i', 's', 'o', 'm'};
            System.arraycopy(ftyp, 0, video, 0, ftyp.length);
            return video;
        });
    }

    byte[] protocolPage() {
        return cache.computeIfAbsent("protocol", k -> ("<!DOCTYPE html>\n"
                + "<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>用户协议</title></head>\n"
                + "<body><h2>用户协议</h2>\n"
                + "<p>欢迎使用相册。使用本应用即表示您同意本协议。</p>\n"
                + "<p>一、您上传和分享的照片、视频归您所有，我们仅为提供相册、分享和扫描播放服务而保存和处理。</p>\n"
                + "<p>二、请勿分享他人的隐私或违法内容；分享码请只告诉您信任的人。</p>\n"
                + "<p>三、手机号仅用于登录、找回密码和好友分享。</p>\n"
                + "</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    /** A PNG with a gradient, rings and stripes whose colours come from the seed. */
    private static byte[] png(int width, int height, long seed, boolean transparent) {
        Random random = new Random(seed);
        BufferedImage image = new BufferedImage(width, height,
                transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color a = new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256));
        Color b = new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256));
        if (!transparent) {
            g.setPaint(new GradientPaint(0, 0, a, width, height, b));
            g.fillRect(0, 0, width, height);
        }
        g.setStroke(new BasicStroke(Math.max(2, width / 60f)));
        int cx = random.nextInt(width);
        int cy = random.nextInt(height);
        for (int r = Math.max(width, height); r > 0; r -= Math.max(8, width / 12)) {
            g.setColor(new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256), 160));
            g.drawOval(cx - r / 2, cy - r / 2, r, r);
        }
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256), 200));
            int x = random.nextInt(width);
            g.fillRect(x, 0, Math.max(3, width / 40), height);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
