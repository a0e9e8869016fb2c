package org.syroren.trgazimustafakemalataturk;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Podcast settings: the play mode used when an episode is tapped. Kept in the default shared
 * preferences; STREAM until the user picks another.
 */
public class PodcastPreferences extends PreferenceActivity {

    static final String KEY_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    public static PlayMode getDefaultPlayMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_DEFAULT_PLAY_MODE, PlayMode.STREAM.name());
        return PlayMode.valueOf(name);
    }
}
