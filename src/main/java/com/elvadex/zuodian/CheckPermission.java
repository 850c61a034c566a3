package com.elvadex.zuodian;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Base of every screen: the permission check on create and the moves between screens.
 */
public class CheckPermission extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, true);
    }

    protected void onCreate(Bundle savedInstanceState, boolean checkPermission) {
        super.onCreate(savedInstanceState);
        if (checkPermission) {
            MainActivity.checkPermissionAll(this);
        }
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    // 相册
    public void photo(View view) {
        startActivity(PhotoActivity.class);
    }

    public void close(View view) {
        finish();
    }

    // 首页返回: 留在后台, 不销毁首页和相机连接
    public void onBackPress() {
        moveTaskToBack(true);
    }
}
