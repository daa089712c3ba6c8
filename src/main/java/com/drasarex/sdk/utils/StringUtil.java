package com.drasarex.sdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 字符串工具: message dates and phone numbers.
 */
public class StringUtil {
    private static final String TAG = "StringUtil";
    /**
     * createTime as the server sends it, e.g. "2018-03-21 09:15:00".
     */
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String SHOW_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The message list's date text: "2018-03-21 09:15:00" gives "2018-03-21". A time that does
     * not parse is shown as it came; null gives "".
     */
    public static String getDataForTime(String time) {
        if (time == null) {
            return "";
        }
        // SimpleDateFormat is not thread-safe, so each call makes its own rather than sharing a
        // static one.
        SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.CHINA);
        try {
            // parse reads from the start and ignores trailing text, so "2018-03-21 09:15:00.0"
            // still parses. Lenient parsing also rolls "2018-13-01" over into the next year.
            Date date = serverFormat.parse(time.trim());
            return new SimpleDateFormat(SHOW_DATE_FORMAT, Locale.CHINA).format(date);
        } catch (ParseException e) {
            Log.i(TAG, "getDataForTime: 时间格式错误 " + time);
            return time;
        }
    }

    /**
     * 通讯录选择的联系人. The uri is a phone data row picked from
     * ContactsContract.CommonDataKinds.Phone.CONTENT_URI (see ShareToFriendDialog).
     *
     * @return {name, number}, or null when the row cannot be read or has no number
     */
    public static String[] getPhoneContacts(Uri uri, Context context) {
        if (uri == null || context == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Only the two columns read below are asked for.
            cursor = resolver.query(uri, new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            // A null cursor or an empty one (moveToFirst false) falls through to null.
            if (cursor != null && cursor.moveToFirst()) {
                // A missing column gives index -1, and getString then throws. The catch below
                // turns that into null.
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (number != null && number.length() > 0) {
                    return new String[]{name, number};
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "getPhoneContacts: " + e);
        } finally {
            // Reached on every path, including the early return above, so the cursor is never left
            // open.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Keeps only the digits of a number and drops a leading 86 country code:
     * "+86 138-0013-8000" gives "13800138000".
     */
    public static String formatPhoneNum(String phoneNum) {
        if (phoneNum == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < phoneNum.length(); i++) {
            char c = phoneNum.charAt(i);
            // Only ASCII digits count. Full-width digits, letters and separators are all dropped.
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        String num = digits.toString();
        // A mobile number itself has 11 digits, so "86" is only a country code when more follow.
        if (num.startsWith("86") && num.length() > 11) {
            num = num.substring(2);
        }
        return num;
    }
}
