/*
 * Sorts widgets in place by ascending depth and leaves null or empty lists untouched.
 */
package com.drasarex.sdk.utils;

import com.drasarex.sdk.widget.Widget;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CollectionUtils {
    public static void sortWidget(List<Widget> widgetList) {
        if (widgetList != null && widgetList.size() > 0) {
            Collections.sort(widgetList, new Comparator<Widget>() {
                @Override
                public int compare(Widget o1, Widget o2) {
                    // Depth 2 against 5 gives -3, so the shallower widget comes first.
                    return o1.getDepth() - o2.getDepth();
                }
            });
        }
    }
}
