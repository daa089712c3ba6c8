/*
 * Declares the DownloadUtil class, which has no members.
 */
package com.drasarex.sdk.utils;

public class DownloadUtil {
}
