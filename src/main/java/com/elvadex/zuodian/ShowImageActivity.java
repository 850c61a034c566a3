/*
 * Full-screen photo viewer: reads the GridView.Filez parcelable from the "value" extra, opens
 * D3Gallery at its path over Configuration.images, and calls BrightnessUtil with 204. A missing
 * extra leaves filez null, so filez.path throws.
 */
package com.elvadex.zuodian;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvadex.zuodian.tools.BrightnessUtil;
import com.elvadex.zuodian.tools.Configuration;
import com.elvadex.zuodian.view.D3Gallery;
import com.elvadex.zuodian.view.GridView;

public class ShowImageActivity extends CheckPermission {

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState, false);
        setContentView(R.layout.activity_show_photo);
        Intent intent = getIntent();
        GridView.Filez filez = intent.getParcelableExtra("value");
        D3Gallery gallery = findViewById(R.id.gallery);
        gallery.updateView(filez.path, Configuration.images);
        BrightnessUtil.SetSystemLight(204, this);
    }

    public void onBack(View view) {
        finish();
    }
}
