/*
 * Holds one static, mutable map from String keys to Long values.
 */
package com.drasarex.sdk.utils;

import java.util.HashMap;

public class Constant {
    public static HashMap<String,Long> map = new HashMap<>();
}
