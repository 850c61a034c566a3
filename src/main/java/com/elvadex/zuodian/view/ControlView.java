/*
 * Overlays playback controls on a VideoView that belongs to a parent ViewGroup. onAttachedToWindow
 * finds the play button, time labels and seek bar, and setPlayer wires the player, title, gallery
 * and listeners from the group. Both must have run before playback callbacks, clicks or detachment
 * reach them. One Handler carries three messages: 1 ticks every 200 ms to refresh the elapsed time
 * and the bar, 0 hides the controls, and 2 shows them. Most user actions reschedule message 0 five
 * seconds ahead. The playlist is Configuration.videos, cast to GridView.Filez, and choosing a
 * gallery item loads that entry.
 */
package com.elvadex.zuodian.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.elvadex.zuodian.R;
import com.elvadex.zuodian.mytcpsocket.L;
import com.elvadex.zuodian.tools.Configuration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ControlView extends LinearLayout {
    /**
     * Set by onConfigurationChanged, and only while it is true do the show and hide paths touch
     * the gallery, because landscape keeps the gallery GONE.
     */
    private boolean portrait=true;
    private VideoView player;
    private TextView title;
    private android.widget.ImageView play;
    private TextView current;
    private TextView total;
    private SeekBar progressBar;
    private D3Gallery gallery;
    /**
     * The same GridView.Filez list the gallery shows, so a gallery position indexes straight into
     * it.
     */
    private List<Object> datas=new ArrayList<>();
    private boolean mSeeking;
    /**
     * Becomes true after completion or an error, and while it is set the play button only calls
     * resume.
     */
    private boolean finished;
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Pending 1s are removed before re-posting, so however many senders post 1, only one
            // 200 ms loop runs.
            if(msg.what==1){
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1,200);
                int position= player.getCurrentPosition();
                current.setText(formater.format(position));
                progressBar.setProgress(position);
            }else if(msg.what==0){
                // Hiding covers the controls and the title, and the gallery only in portrait.
                handler.removeMessages(0);
                setVisibility(INVISIBLE);
                title.setVisibility(INVISIBLE);
                if(portrait){
                    gallery.setVisibility(INVISIBLE);
                }
            }else if(msg.what==2){
                handler.removeMessages(2);
                setVisibility(VISIBLE);
                title.setVisibility(VISIBLE);
                if(portrait){
                    gallery.setVisibility(VISIBLE);
                }
            }
        }
    };
    /**
     * The index in datas of the loaded video, set from the path in setPlayer and from gallery
     * selections.
     */
    private int currentPosition;

    public ControlView(Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public ControlView(Context context) {
        this(context,null);
    }

    public ControlView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
     }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Playback stops and every pending message is dropped, so no tick or hide runs against a
        // detached view.
        player.stopPlayback();
        player.suspend();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Milliseconds to minutes and seconds, e.g. 75000 shows as 01:15. It formats a time of day in
     * UTC, so anything past an hour shows only the minutes within that hour.
     */
    private final SimpleDateFormat formater = new SimpleDateFormat("mm:ss");
    { formater.setTimeZone(TimeZone.getTimeZone("UTC")); }

    /**
     * Runs on every attach, looking up the child controls and binding the play button to the
     * player that setPlayer stored.
     */
    @Override
    protected void onAttachedToWindow() {
        L.d("md","onConfigurationChanged 111 onDestroy onAttachedToWindow:::"+portrait);
        super.onAttachedToWindow();
        play = findViewById(R.id.play);
        current = findViewById(R.id.current);
        total = findViewById(R.id.total);
        progressBar = findViewById(R.id.progressBar);
        play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After completion or an error, the button calls resume and leaves both the icon
                // and the hide timer unchanged.
                if(finished){
                    player.resume();
                } else if(player.isPlaying()){
                    player.pause();
                    // The icon shows the new state: ic_pause while paused and ic_play while
                    // playing, matching the prepared and completion handlers.
                    play.setImageResource(R.drawable.ic_pause);
                    // Pausing shows the controls and cancels any pending hide so they stay up,
                    // while starting schedules a hide five seconds later.
                    handler.sendEmptyMessage(2);
                    handler.removeMessages(0);
                }else {
                    player.start();
                    play.setImageResource(R.drawable.ic_play);
                    handler.sendEmptyMessageDelayed(0,5000);
                }
            }
        });


    }
    private Activity activity;
   /**
    * The group's context must be an Activity, because it is kept for the window flag changes in
    * onConfigurationChanged.
    */
   public void setPlayer(ViewGroup group, String path){
       activity = (Activity) group.getContext();
       gallery = group.findViewById(R.id.gallerys);
       // The size is set before updateView, so thumbnail views built after the notify are 300 x
       // 200 instead of the 350 x 220 default.
       gallery.setViewSize(300,200);
       gallery.updateView(path,Configuration.videos);
       title = group.findViewById(R.id.title);
       player = group.findViewById(R.id.videoview);
       progressBar = findViewById(R.id.progressBar);
       datas=Configuration.videos;
       // getIndex falls back to 0 when path is not in the list, so the title then shows the first
       // entry's name while path itself is what plays.
       currentPosition=getIndex(path);
       final GridView.Filez filez=(GridView.Filez) datas.get(currentPosition);
        title.setText(filez.name);
       player.setVideoPath(path);
       player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
           @Override
           public void onCompletion(MediaPlayer player) {
               finished=true;
               // The tick stops, and the bar is set to duration plus 500, which the seek bar
               // clamps to its max (the duration), so it reads full.
               handler.removeMessages(1);
               int position= player.getDuration();
               progressBar.setProgress(position+500);
               current.setText(formater.format(position));
               play.setImageResource(R.drawable.ic_pause);
               handler.sendEmptyMessage(2);
           }
       });
       player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
           @Override
           public void onPrepared(MediaPlayer player) {
               // Each prepare, whether the first load or a gallery switch, resets finished and
               // sizes the bar to the duration in ms. For example, a duration of 75000 sets max to
               // 75000 and the total label to 01:15.
               finished=false;
               final int time = player.getDuration();
               progressBar.setMax(time);
               total.setText(formater.format(time));
               // ControlView.this.player is the VideoView, whereas the parameter named player is
               // the MediaPlayer.
               ControlView.this.player.start();
               play.setImageResource(R.drawable.ic_play);
               // The tick starts, and a hide is scheduled five seconds out.
               handler.sendEmptyMessage(1);
               handler.sendEmptyMessageDelayed(0,5000);

           }
       });

       player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
           @Override
           public boolean onError(MediaPlayer player, int what, int extra) {
               finished=true;
               Toast.makeText( getContext(),"error",Toast.LENGTH_SHORT).show();
               play.setImageResource(R.drawable.ic_pause);
               // As on pause: the tick stops and the controls stay shown.
               handler.removeMessages(1);
               handler.sendEmptyMessage(2);
               handler.removeMessages(0);
               // Returning true marks the error as handled, so the VideoView shows no error dialog
               // of its own and does not call the completion listener.
               return true;
           }
       });


       player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
           @Override
           public boolean onInfo(MediaPlayer player, int what, int extra) {

               // Every info event is consumed with no action.
               return true;
           }
       });
       gallery.setOnItemListener(new D3Gallery.OnItemListener() {
            @Override
            public void onItemSelected(String name, Drawable drawable, File file, int position) {
                // A selection restarts the five-second hide timer, and the new path prepares and
                // starts through onPrepared.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0,5000);
                currentPosition=position;
                GridView.Filez filez=(GridView.Filez) datas.get(currentPosition);
                title.setText(filez.name);
                player.setVideoPath(filez.path);
            }
        });

       progressBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener() {
                   @Override
                   public void onProgressChanged(SeekBar seekBar, int position,
                                                 boolean fromUser) {
                       L.d("md","surfaceDestroyed  onProgressChanged::::"+fromUser +"    "+position);
                       // The tick's setProgress calls also arrive here, and only user drags may
                       // seek, or else every tick would seek to where it already is.
                       if(!fromUser){
                           return;
                       }
                       if(player==null){
                           return;
                       }
                       // Re-posting the tick updates the bar and the time label from the new
                       // position straight away.
                       handler.removeMessages(1);
                       player.seekTo(position);
                       handler.sendEmptyMessage(1);
                   }

                   @Override
                   public void onStartTrackingTouch(SeekBar seekBar) {
                       // No hide is pending while the user drags, and releasing the bar schedules
                       // a fresh five-second hide.
                       mSeeking = true;
                       handler.removeMessages(0);
                   }

                   @Override
                   public void onStopTrackingTouch(SeekBar seekBar) {
                       mSeeking = false;
                       handler.sendEmptyMessageDelayed(0,5000);
                   }
               });
       // Tapping the group toggles the overlay, and only the showing branch schedules an automatic
       // hide.
       group.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
               if(getVisibility()==VISIBLE){
                   setVisibility(INVISIBLE);
                   title.setVisibility(INVISIBLE);
                   if(portrait){
                       gallery.setVisibility(INVISIBLE);
                   }
               }else {
                   setVisibility(VISIBLE);
                   title.setVisibility(VISIBLE);
                   if(portrait){
                       gallery.setVisibility(VISIBLE);
                   }
                   handler.sendEmptyMessageDelayed(0,5000);
               }
           }
       });
       // Applies the current orientation once, so portrait, the gallery's visibility and the
       // fullscreen flags match the screen before any rotation.
       onConfigurationChanged(activity.getResources().getConfiguration());
    }


     /**
      * A linear search by exact path. With paths a, b and c, asking for c returns 2, and an absent
      * path returns 0.
      */
     public int getIndex(String path){
        int i=-1;
        for (Object data : Configuration.videos) {
            i++;
            GridView.Filez filez=(GridView.Filez) data;
            if(filez.path.equals(path)){
                return i;
            }
        }
        return 0;
    }


    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape makes the gallery GONE and sets the fullscreen and no-limits window flags, and
        // portrait reverses both changes.
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            portrait=false;
            //处理横屏
            gallery.setVisibility(GONE);
            WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attr);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            portrait=true;
            gallery.setVisibility(VISIBLE);
            WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
            attr.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attr);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        // In either orientation the controls are shown and one hide is rescheduled five seconds
        // out.
        setVisibility(VISIBLE);
        title.setVisibility(VISIBLE);
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0,5000);
    }
}
