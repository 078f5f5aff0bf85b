/*
 * Returns "nl" when the default locale's language code contains "nl", and "en" otherwise, after
 * logging that code.
 */
package com.ixlario.Duikersgids.Classes;

import android.util.Log;

import java.util.Locale;

public class Language {

    public static String getCurrentLanguage() {
        Log.e("", "language: "+ Locale.getDefault().getLanguage());
        return Locale.getDefault().getLanguage().contains("nl") ? "nl" : "en";
    }
}
