// Stand-in for the PLM platform: reads a suite's message from the properties file
// <suite>StringResource[_<language>].properties on the classpath.
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.ResourceBundle;

import matrix.db.Context;

public class EnoviaResourceBundle {

    public static String getProperty(Context ctx, String suite, String key, String language) {
        return ResourceBundle.getBundle(suite + "StringResource", Locale.forLanguageTag(language),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
    }
}
