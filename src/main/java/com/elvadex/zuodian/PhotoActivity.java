/*
 * Builds the album from two GridView instances stacked in one RelativeLayout: type 0 for photos
 * and type 1 for videos. Switching tabs only flips which grid is visible. Each grid gets its
 * control view before it is added, and both sit between the selection bar and the action bar.
 */
package com.elvadex.zuodian;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elvadex.zuodian.view.GridView;

/**
 * The album: a photos tab and a videos tab, each a GridView over its folder.
 */
public class PhotoActivity extends CheckPermission implements View.OnClickListener {

    private GridView photos;
    private GridView videos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.activity_photo);
        RelativeLayout root = findViewById(R.id.photo_root);
        photos = addGrid(root, 0);
        videos = addGrid(root, 1);
        // The photos tab is the one shown at start.
        videos.setVisibility(View.GONE);
        photos.setVisibility(View.VISIBLE);
        findViewById(R.id.tab_photo).setOnClickListener(this);
        findViewById(R.id.tab_video).setOnClickListener(this);
    }

    // 控制栏要在附加前设好
    private GridView addGrid(RelativeLayout root, int type) {
        GridView grid = new GridView(this);
        grid.setControlView(root, type);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.all_cancel);
        params.addRule(RelativeLayout.ABOVE, R.id.layout_actionbar);
        // Index 0 puts the grid behind the root's other children, so the bars and texts already in
        // the layout draw over it.
        root.addView(grid, 0, params);
        return grid;
    }

    @Override
    public void onClick(View v) {
        // Any click other than tab_video, including tab_photo, shows the photos grid.
        GridView shown = v.getId() == R.id.tab_video ? videos : photos;
        GridView hidden = shown == videos ? photos : videos;
        hidden.setVisibility(View.GONE);
        shown.setVisibility(View.VISIBLE);
    }
}
