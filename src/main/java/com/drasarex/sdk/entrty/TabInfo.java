/*
 * Mutable holder for one tab's tag, label, class and drawable id, with empty-string and zero
 * defaults.
 */
package com.drasarex.sdk.entrty;

public class TabInfo {
    public String tag = "";
    public String label = "";
    public Class clss = null;
    public int drawableId = 0;

    public TabInfo(){}
}
