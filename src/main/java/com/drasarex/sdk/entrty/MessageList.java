/*
 * Holds a message list reply: the shared status plus messages, each with a uuid, a type, a
 * creation time and content. MessagesBean is Comparable, so sorting the list with Collections.sort
 * puts the largest uuid first.
 */
package com.drasarex.sdk.entrty;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表(message.list)的返回，也按这个格式存到 meg.txt
 */
public class MessageList extends BaseResult {

    /**
     * Starts as an empty list rather than null on an instance made by the constructor.
     */
    private List<MessagesBean> messages = new ArrayList<>();

    public List<MessagesBean> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return "MessageList{" +
                "retCode=" + getRetCode() +
                ", comment='" + getComment() + '\'' +
                ", messages=" + messages +
                '}';
    }

    /**
     * 一条消息。uuid 是定长数字串，字符串越大消息越新；排序后最新的在最前面
     * type 1: 好友分享的相册，其它: 系统消息
     */
    public static class MessagesBean implements Comparable<MessagesBean> {

        private String uuid;
        private int type;
        /**
         * Kept as the server's text; nothing here parses it.
         */
        private String createTime;
        private ContentBean content;

        public String getUuid() {
            return uuid;
        }

        public int getType() {
            return type;
        }

        public String getCreateTime() {
            return createTime;
        }

        public ContentBean getContent() {
            return content;
        }

        /**
         * 按 uuid 从大到小（新的在前）
         */
        @Override
        public int compareTo(MessagesBean other) {
            // The order is reversed. With this uuid "0002" and the other "0010",
            // "0010".compareTo("0002") is positive, so "0002" sorts after the newer one. The
            // comparison is by characters, which matches number order only while all uuids have
            // the same length; a null uuid on either side throws NullPointerException.
            return other.uuid.compareTo(uuid);
        }

        @Override
        public String toString() {
            return "MessagesBean{" +
                    "uuid='" + uuid + '\'' +
                    ", type=" + type +
                    ", createTime='" + createTime + '\'' +
                    ", content=" + content +
                    '}';
        }

        /**
         * 消息内容：标题、描述，分享消息另有相册名、分享人、相册id和封面id
         */
        public static class ContentBean {

            private String title;
            private String description;
            private String albumName;
            private String srcUserName;
            /**
             * Primitive ids default to 0 when never set.
             */
            private int albumID;
            private int coverID;

            public String getTitle() {
                return title;
            }

            public String getDescription() {
                return description;
            }

            public String getAlbumName() {
                return albumName;
            }

            public String getSrcUserName() {
                return srcUserName;
            }

            public int getAlbumID() {
                return albumID;
            }

            public int getCoverID() {
                return coverID;
            }

            @Override
            public String toString() {
                return "ContentBean{" +
                        "title='" + title + '\'' +
                        ", description='" + description + '\'' +
                        ", albumName='" + albumName + '\'' +
                        ", srcUserName='" + srcUserName + '\'' +
                        ", albumID=" + albumID +
                        ", coverID=" + coverID +
                        '}';
            }
        }
    }
}
