/*
 * Holds the intent action and extra keys shared by the activities and service, plus one Gson
 * instance for passing profiles as JSON.
 */
package de.solvaro.nfcprofiles;

import android.app.Application;

import com.google.gson.Gson;

public class Global extends Application {
    public static final String INTENT_ACTION_POLLING = "startNfcPolling";

    public static final String INTENT_EXTRA_TAG_JSON = "tagJson";
    public static final String INTENT_EXTRA_TAG_ID = "tagId";

    public static final Gson gson = new Gson();
}
