/*
 * Holds a parsed album-list response: a result code, a comment and a list of albums, each with its
 * own list of ars entries. The lookup methods walk the albums and their ars in order and return
 * the first match, or -1 or null when nothing matches, so duplicate ids resolve to the earliest
 * one. setAlbumID copies each album's id into its ars entries so an entry can name its album on
 * its own. ItemsBean and ArsBean are Parcelable, and each writes its fields in exactly the order
 * its Parcel constructor reads them back.
 */
package com.drasarex.sdk.entrty;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 相册列表顶级类
 */

public class AlbumList {

    private String comment;
    private int retCode;
    /**
     * Starts as an empty list, so lookups on a fresh instance return -1 or null instead of
     * failing; setItems replaces it with the caller's list.
     */
    private List<ItemsBean> items = new ArrayList<>();

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    /**
     * Returns the live list, so a caller's changes also change this object.
     */
    public List<ItemsBean> getItems() {
        return items;
    }

    public void setItems(List<ItemsBean> items) {
        this.items = items;
    }

    /**
     * 为对应的ID 赋值
     *
     * @param albumList 加入赋值的数据
     * @return 返回处理好数据
     */
    public AlbumList setAlbumID(AlbumList albumList) {
        List<ItemsBean> items = albumList.getItems();
        for (ItemsBean item : items) {
            List<ItemsBean.ArsBean> ars = item.getArs();
            for (ItemsBean.ArsBean ar : ars) {
                ar.setAlbumID(item.id);
            }
        }
        return albumList;
    }

    /**
     * 根据相册ID获取封面ID
     */
    public int getCoverIDByAlbumID(int albumID) {

        for (ItemsBean item : items) {
            if (item.getId() == albumID) {
                return item.getCoverID();
            }
        }

        return -1;
    }

    /**
     * 根据一个arsID 获取对应的效果ID
     */
    public int getEffectIDByArsID(int arsID) {

        for (ItemsBean item : items) {
            for (ItemsBean.ArsBean ars : item.getArs()) {
                if (ars.getId() == arsID) {
                    return ars.getEffectID();
                }
            }
        }

        return -1;
    }


    /**
     * Same linear search as getAlbumByID: returns the first album with a matching id, or null.
     */
    public ItemsBean getAlbumById(int albumID) {
        for (ItemsBean item : items) {
            if (item.getId() == albumID) {
                return item;
            }
        }
        return null;
    }


    /**
     * 根据一个arsc ID 获取对应的相册ID
     *
     * @param ArcId arcID
     * @return 返回对应的相册ID
     */
    public int getAlbumIDByArcID(int ArcId) {

        for (ItemsBean item : items) {
            for (ItemsBean.ArsBean ars : item.getArs()) {
                if (ars.getId() == ArcId) {
                    return item.getId();
                }
            }
        }

        return -1;
    }

    /**
     * 根据相册id 获取到对应的相册
     *
     * @param albumID 相册的id
     * @return 返回相册
     */
    public ItemsBean getAlbumByID(int albumID) {
        for (ItemsBean item : items) {
            if (item.getId() == albumID) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "AlbumList{" +
                "comment='" + comment + '\'' +
                ", retCode=" + retCode +
                ", items=" + items +
                '}';
    }

    /**
     * One album. writeToParcel and the Parcel constructor must list fields in the same order, so a
     * new field has to go at the same position in both.
     */
    public static class ItemsBean implements Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.companyID);
            dest.writeInt(this.coverID);
            dest.writeString(this.createTime);
            dest.writeInt(this.customerID);
            dest.writeInt(this.id);
            dest.writeString(this.name);
            dest.writeInt(this.recoImageID);
            dest.writeInt(this.videoID);
            dest.writeInt(this.albumType);
            // writeList stores the ars entries one by one; reading them back uses ArsBean's class
            // loader.
            dest.writeList(this.ars);
            dest.writeInt(this.retCode);
            dest.writeString(this.comment);
        }

        private int companyID;
        private int coverID;
        private String createTime;
        private int customerID;
        private int id;
        private String name;
        private int recoImageID;
        private int videoID;
        /**
         * New albums default to ALBUM_TYPE_OWN (1); ALBUM_TYPE_SHARE is 0.
         */
        private int albumType = ALBUM_TYPE_OWN;

        /**
         * Starts at -1 rather than 0 until a code is set or read from a parcel.
         */
        private int retCode = -1;
        private String comment;

        public int getRetCode() {
            return retCode;
        }

        public void setRetCode(int retCode) {
            this.retCode = retCode;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        private List<ArsBean> ars;
        public static final int ALBUM_TYPE_SHARE = 0;//分享相册
        public static final int ALBUM_TYPE_OWN = 1;//我的相册

        public int getCompanyID() {
            return companyID;
        }

        public void setCompanyID(int companyID) {
            this.companyID = companyID;
        }

        public int getCoverID() {
            return coverID;
        }

        public void setCoverID(int coverID) {
            this.coverID = coverID;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public int getCustomerID() {
            return customerID;
        }

        public void setCustomerID(int customerID) {
            this.customerID = customerID;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getAlbumType() {
            return albumType;
        }

        public void setAlbumType(int albumType) {
            this.albumType = albumType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getRecoImageID() {
            return recoImageID;
        }

        public void setRecoImageID(int recoImageID) {
            this.recoImageID = recoImageID;
        }

        public int getVideoID() {
            return videoID;
        }

        public void setVideoID(int videoID) {
            this.videoID = videoID;
        }

        public List<ArsBean> getArs() {
            return ars;
        }

        public void setArs(List<ArsBean> ars) {
            this.ars = ars;
        }


        @Override
        public String toString() {
            return "ItemsBean{" +
                    "companyID=" + companyID +
                    ", coverID=" + coverID +
                    ", createTime='" + createTime + '\'' +
                    ", customerID=" + customerID +
                    ", id=" + id +
                    ", name='" + name + '\'' +
                    ", recoImageID=" + recoImageID +
                    ", videoID=" + videoID +
                    ", ars=" + ars +
                    '}';
        }

        /**
         * One ars entry; its albumID can be filled from the owning album by AlbumList.setAlbumID.
         */
        public static class ArsBean implements Parcelable {

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The order here is albumID, createTime, effectID, id, imageID, keyID, videoID,
                // which matches the ArsBean(Parcel) constructor below.
                dest.writeInt(this.albumID);
                dest.writeString(this.createTime);
                dest.writeInt(this.effectID);
                dest.writeInt(this.id);
                dest.writeInt(this.imageID);
                dest.writeInt(this.keyID);
                dest.writeInt(this.videoID);
            }

            public ArsBean() {
            }

            protected ArsBean(Parcel in) {
                this.albumID = in.readInt();
                this.createTime = in.readString();
                this.effectID = in.readInt();
                this.id = in.readInt();
                this.imageID = in.readInt();
                this.keyID = in.readInt();
                this.videoID = in.readInt();
            }

            /**
             * Rebuilds entries from a parcel through the protected constructor; newArray only
             * allocates an empty array of the given size.
             */
            public static final Parcelable.Creator<ArsBean> CREATOR = new Parcelable.Creator<ArsBean>() {
                @Override
                public ArsBean createFromParcel(Parcel source) {
                    return new ArsBean(source);
                }

                @Override
                public ArsBean[] newArray(int size) {
                    return new ArsBean[size];
                }
            };

            private int albumID;
            private String createTime;
            private int effectID;
            private int id;
            private int imageID;
            private int keyID;
            private int videoID;

            public int getAlbumID() {
                return albumID;
            }

            public void setAlbumID(int albumID) {
                this.albumID = albumID;
            }

            public String getCreateTime() {
                return createTime;
            }

            public void setCreateTime(String createTime) {
                this.createTime = createTime;
            }

            public int getEffectID() {
                return effectID;
            }

            public void setEffectID(int effectID) {
                this.effectID = effectID;
            }

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public int getImageID() {
                return imageID;
            }

            public void setImageID(int imageID) {
                this.imageID = imageID;
            }

            public int getKeyID() {
                return keyID;
            }

            public void setKeyID(int keyID) {
                this.keyID = keyID;
            }

            public int getVideoID() {
                return videoID;
            }

            public void setVideoID(int videoID) {
                this.videoID = videoID;
            }

            @Override
            public String toString() {
                return "ArsBean{" +
                        "albumID=" + albumID +
                        ", createTime='" + createTime + '\'' +
                        ", effectID=" + effectID +
                        ", id=" + id +
                        ", imageID=" + imageID +
                        ", keyID=" + keyID +
                        ", videoID=" + videoID +
                        '}';
            }
        }

        public ItemsBean() {
        }

        protected ItemsBean(Parcel in) {
            this.companyID = in.readInt();
            this.coverID = in.readInt();
            this.createTime = in.readString();
            this.customerID = in.readInt();
            this.id = in.readInt();
            this.name = in.readString();
            this.recoImageID = in.readInt();
            this.videoID = in.readInt();
            this.albumType = in.readInt();
            // The list is created before readList fills it, so an album read from a parcel always
            // has a non-null ars list, though it may be empty.
            this.ars = new ArrayList<ArsBean>();
            in.readList(this.ars, ArsBean.class.getClassLoader());
            // retCode and comment come last because writeToParcel writes them after the ars list.
            this.retCode = in.readInt();
            this.comment = in.readString();
        }

        public static final Parcelable.Creator<ItemsBean> CREATOR = new Parcelable.Creator<ItemsBean>() {
            @Override
            public ItemsBean createFromParcel(Parcel source) {
                return new ItemsBean(source);
            }

            @Override
            public ItemsBean[] newArray(int size) {
                return new ItemsBean[size];
            }
        };
    }
}
