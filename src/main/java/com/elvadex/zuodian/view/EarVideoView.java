/*
 * Inflates a layout found by name at runtime and keeps two surfaces, video and video_hard, both
 * set to RGBA_8888 pixels. It also keeps a hidden status image, a pause bitmap and three loading
 * frames decoded from drawables found by name. The constructor sets the decoder, sizing, gesture,
 * geometry and temperature fields to starting values, and onTouch turns every event down so
 * touches carry on to the normal handling.
 */
package com.elvadex.zuodian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class EarVideoView extends LinearLayout implements View.OnTouchListener {

    private SurfaceView m_surfaceview_video;
    private SurfaceView m_surfaceview_video_hard;
    private MediaCodec m_decoder;
    private boolean m_hard_decode;
    private int m_codec_height;
    private int m_codec_width;
    private ArrayList<Integer> m_in_buffer_index_list;
    private int m_surface_height;
    private int m_surface_width;
    private int m_image_height;
    private int m_image_width;
    private long m_start_tick;
    private ImageView m_imageview_status;
    private Bitmap m_pausing_logo;
    private SurfaceHolder m_surface_holder;
    private SurfaceHolder m_surface_holder_hard;
    int m_ir_disp_mode;
    float m_min_temp;
    float m_max_temp;
    private Bitmap[] m_buffing_logo;
    private int m_buffing_logo_offset;
    private double m_last_angle;
    private PointF m_last_point;
    private boolean m_keep_image_radio;
    private PointF m_start_point;
    private float m_start_distance;
    private Rect m_dest_rect;
    private float m_degree;
    private float m_zoom;
    private Path m_path;
    private int m_type;
    private boolean m_mirror;


    public EarVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts with no decoder, hardware decoding off, and the codec, surface and image sizes
        // all zero.
        m_decoder = null;

        m_hard_decode = false;
        m_codec_height = 0;
        m_codec_width = 0;
        m_in_buffer_index_list = new ArrayList<>();

        m_surface_height = 0;
        m_surface_width = 0;
        m_image_height = 0;
        m_image_width = 0;

        m_surface_holder = null;
        m_surface_holder_hard = null;

        m_ir_disp_mode = 0;
        m_pausing_logo = null;
        m_buffing_logo = null;
        m_buffing_logo_offset = 0;

        m_path = null;
        m_last_angle = 0;
        m_last_point = new PointF();
        // The geometry defaults are no rotation, a zoom of 1.0, the aspect kept and no mirroring.
        m_keep_image_radio = true;
        m_start_point = new PointF();
        m_start_distance = 0;
        m_dest_rect = new Rect();
        m_degree = 0;
        m_zoom = 1.0f;
        m_type = 0;
        m_mirror = false;

        // The temperature bounds start at 0 and 60.
        m_min_temp = 0;
        m_max_temp = 60;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String pkg_name = context.getPackageName();
        // getIdentifier returns 0 for a name that is not in the package, so the layout, ids and
        // drawables must exist under exactly these names, or the inflate or lookup that follows
        // fails.
        int res_id = this.getResources().getIdentifier("ipcamvideoview", "layout", pkg_name);
        // Inflating into this makes the layout's views children of this LinearLayout, which is why
        // the findViewById calls below can find them.
        inflater.inflate(res_id, this);

        res_id = this.getResources().getIdentifier("video", "id", pkg_name);
        m_surfaceview_video = findViewById(res_id);
        m_surface_holder = m_surfaceview_video.getHolder();
        m_surface_holder.setFormat(PixelFormat.RGBA_8888);

        res_id = this.getResources().getIdentifier("video_hard", "id", pkg_name);
        m_surfaceview_video_hard = findViewById(res_id);
        m_surface_holder_hard = m_surfaceview_video_hard.getHolder();
        m_surface_holder_hard.setFormat(PixelFormat.RGBA_8888);

        // The view is its own touch listener; see onTouch.
        setOnTouchListener(this);

        m_imageview_status = findViewById(this.getResources().getIdentifier("status", "id", pkg_name));
        // The status image starts out hidden.
        m_imageview_status.setVisibility(View.INVISIBLE);
        res_id = this.getResources().getIdentifier("start_play", "drawable", pkg_name);
        // decodeResource returns null when decoding fails, so this bitmap and the loading frames
        // can be null.
        m_pausing_logo = BitmapFactory.decodeResource(getResources(), res_id);

        // Three loading frames in step1 to step3 order, with m_buffing_logo_offset starting at 0.
        m_buffing_logo = new Bitmap[3];
        res_id = this.getResources().getIdentifier("loading_step1", "drawable", pkg_name);
        m_buffing_logo[0] = BitmapFactory.decodeResource(getResources(), res_id);
        res_id = this.getResources().getIdentifier("loading_step2", "drawable", pkg_name);
        m_buffing_logo[1] = BitmapFactory.decodeResource(getResources(), res_id);
        res_id = this.getResources().getIdentifier("loading_step3", "drawable", pkg_name);
        m_buffing_logo[2] = BitmapFactory.decodeResource(getResources(), res_id);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning false leaves each touch unconsumed, so it still goes to this view's
        // onTouchEvent and on up the normal dispatch.
        return false;
    }
}
