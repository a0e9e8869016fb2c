package org.syroren.trgazimustafakemalataturk;

import android.content.Context;

import java.util.Arrays;

/**
 * Finds a screen in the dashboard's parallel class-name and title arrays.
 */
public final class ActionBarUtils {

    private ActionBarUtils() {}

    /**
     * Index of the calling activity's full class name in the array, or -1 if it is not listed.
     */
    public static int getActivityIndexFromClassNamesArray(Context context, int arrayResId) {
        return Arrays.asList(context.getResources().getStringArray(arrayResId)).indexOf(context.getClass().getName());
    }

    /**
     * Title at the index, or "" for an index outside the array (such as -1).
     */
    public static String getActivityTitleFromIndex(Context context, int index, int arrayResId) {
        String[] titles = context.getResources().getStringArray(arrayResId);
        return (index >= 0 && index < titles.length) ? titles[index] : "";
    }
}
