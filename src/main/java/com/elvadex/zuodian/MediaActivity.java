/*
 * Sets up the player screen without the permission check. It gives ControlView the root view
 * media_root and the intent's path extra, and leaves playback to it.
 */
package com.elvadex.zuodian;

import android.os.Bundle;

import com.elvadex.zuodian.view.ControlView;

/**
 * Plays the video whose path comes in the extra "value".
 */
public class MediaActivity extends CheckPermission {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.activity_media);
        ControlView controlView = findViewById(R.id.control);
        controlView.setPlayer(findViewById(R.id.media_root), getIntent().getStringExtra("value"));
    }
}
