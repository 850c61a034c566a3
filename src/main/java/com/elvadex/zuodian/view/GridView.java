/*
 * Shows a two-column grid of image and video files scanned from two configured folders, backed by
 * lists held statically in Configuration that every instance shares. A host calls setControlView
 * first, and attaching to a window rescans the folders through listFiles and getFiles and
 * refreshes the adapter. Each tile opens a viewer on click and toggles a check flag on long click
 * or through its checkbox. Checking a tile reveals two control bars whose buttons select all,
 * cancel, share or delete the checked entries, and those actions read and edit the shared lists
 * before resetting the selection.
 */
package com.elvadex.zuodian.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvadex.zuodian.App;
import com.elvadex.zuodian.MediaActivity;
import com.elvadex.zuodian.R;
import com.elvadex.zuodian.ShowImageActivity;
import com.elvadex.zuodian.mytcpsocket.L;
import com.elvadex.zuodian.tools.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridView extends android.widget.GridView {
    /**
     * Parent passed to setControlView; the adapter adds the empty-list message to it, so it must
     * be set before any refresh.
     */
    private ViewGroup layout;
    /**
     * Starts empty and is replaced by listFiles with one of the shared Configuration lists, so
     * edits to that list show up here without copying.
     */
    private List<Object> files = new ArrayList<>();
    private ViewAdapter adapter;
    private View all_cancel;
    private View share_del;
    /**
     * 0 selects images, 1 videos, and any other value the combined list, as getList and listFiles
     * read it.
     */
    private int type;

    public GridView(Context context) {
        this(context, null);
    }

    public GridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Two columns are fixed here; getView sizes each tile to half the smaller value from
        // Configuration.getWides to match.
        super.setNumColumns(2);
        adapter = new ViewAdapter();
        setAdapter(adapter);

        requestOptions = new RequestOptions();
        // Glide caches both source and transformed images on disk and keeps the memory cache, so
        // rebinding recycled tiles reloads quickly.
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        requestOptions.skipMemoryCache(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rescanning on every attach keeps the grid in step with files added or removed on disk
        // while the view was detached.
        listFiles();
        adapter.notifyDataSetChange();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private List<Object> getList() {
        if (type == 0)
            return Configuration.images;
        if (type == 1)
            return Configuration.videos;
        return Configuration.files;
    }

    private void updateView(boolean r) {
        // Only ever shows the bars, and only when an item becomes checked; hiding them is left to
        // cancel.
        if (r && all_cancel.getVisibility() != View.VISIBLE) {
            all_cancel.setVisibility(View.VISIBLE);
            share_del.setVisibility(View.VISIBLE);
        }
    }

    private final RequestOptions requestOptions;

    public void load(ImageView imageView, File file) {
        Glide.with(getContext()).setDefaultRequestOptions(requestOptions).load(Uri.fromFile(file)).into(imageView);
    }

    /**
     * Must run before the view is attached or made visible, since the refresh and click wiring
     * read layout, all_cancel and share_del.
     */
    public void setControlView(ViewGroup parent, int type) {
        this.layout = parent;
        this.type = type;
        all_cancel = parent.findViewById(R.id.all_cancel);
        share_del = parent.findViewById(R.id.layout_actionbar);
    }

    /**
     * Runs each time the view becomes visible, so the listeners are simply replaced rather than
     * stacked.
     */
    private void setOnClick() {
        L.d("md", "setOnClick::: " + type);
        share_del.findViewById(R.id.iv_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                L.d("md", "iv_delete::::");
                share();
            }
        });
        share_del.findViewById(R.id.iv_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
                Toast.makeText(getContext(), R.string.delete, Toast.LENGTH_LONG).show();
            }
        });
        all_cancel.findViewById(R.id.txt_all).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                all();
            }
        });
        all_cancel.findViewById(R.id.txt_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (View.VISIBLE == visibility)
            setOnClick();

        // Guards any call that arrives before the constructor has assigned the adapter.
        if (null != adapter)
            adapter.notifyDataSetChange();
    }

    private void cancel() {
        all_cancel.setVisibility(View.GONE);
        share_del.setVisibility(View.GONE);
        // Clears flags across the combined list, which holds every entry of the image and video
        // lists, so no checked item survives in any view.
        for (Object o : Configuration.files) ((Filez) o).check = false;
        adapter.notifyDataSetChange();
    }

    private void all() {
        // Marks only the entries this grid shows, so a grid of type 0 selects just the images.
        for (Object o : files) ((Filez) o).check = true;
        adapter.notifyDataSetChange();
    }

    private void share() {
        List<Object> fz = Configuration.files;
        // Shares only the first checked entry found in the combined list, then resets the
        // selection whether or not one was found.
        for (Object o : fz) {
            Filez f = (Filez) o;
            if (f.check) {
                shareUtil("", f.path);
                break;
            }
        }
        cancel();
    }

    private void delete() {
        // Deleted entries are gathered into a separate list and removed after the loop, because
        // removing from fz while iterating it would throw ConcurrentModificationException.
        List<Object> fz = Configuration.files;
        List files = new ArrayList<>();
        for (Object o : fz) {
            Filez f = (Filez) o;
            // An entry is dropped from the lists only if the file on disk was really deleted;
            // unchecked entries and failed deletions stay listed.
            if (f.check && f.file.delete()) {
                // Type 1 marks an image; any other type is taken to be a video.
                if (f.type == 1) Configuration.images.remove(o);
                else Configuration.videos.remove(o);
                files.add(o);
            }
        }
        fz.removeAll(files);
        cancel();
    }

    public void listFiles() {
        File imgFile = new File(Configuration.PATH_IMAGE);
        File videoFile = new File(Configuration.PATH_VIDEO);
        // A partial rescan first removes the old entries of one type from the combined list, so
        // rescanning images does not leave duplicates there. If the chosen folder is missing, for
        // example type 0 with no image folder, control falls through to the full rescan of both
        // folders.
        if (0 == type && imgFile.exists()) {
            for (int i = 0; i < Configuration.images.size(); i++) {
                Configuration.files.remove(Configuration.images.get(i));
            }
            Configuration.images.clear();
            getFiles(imgFile);
        } else if (1 == type && videoFile.exists()) {
            for (int i = 0; i < Configuration.videos.size(); i++) {
                Configuration.files.remove(Configuration.videos.get(i));
            }
            Configuration.videos.clear();
            getFiles(videoFile);
        } else {
            // The full rescan empties all three lists before refilling them, so nothing from an
            // earlier scan is kept.
            Configuration.files.clear();
            Configuration.images.clear();
            Configuration.videos.clear();
            if (imgFile.exists()) {
                getFiles(imgFile);
            }
            if (videoFile.exists()) {
                getFiles(videoFile);
            }
        }
        // Points the adapter at the list matching type; callers must still refresh the adapter to
        // redraw.
        files = getList();
    }

    private void getFiles(File file) {
        L.d("filedir", file.getAbsolutePath());
        if (!file.exists() || !file.isDirectory())
            return;
        // listFiles returns null if the path cannot be listed, which ends the scan with nothing
        // added.
        File[] fs = file.listFiles();
        List fz = new ArrayList<>();
        if (null == fs)
            return;
        Log.e("getFiles", String.valueOf(fs.length-1));
        // Walks the array from last to first, and new entries are appended in that order.
        for (int i = fs.length - 1; i >= 0; i--) {
            File f = fs[i];
            if (f.isFile()) {
                Filez fd = new Filez();
                L.d("file", f.getAbsolutePath());
                fd.file = f;
                fd.path = f.getPath();
                // Takes the text after the last slash; for a path ending in dir/a.jpg this gives
                // a.jpg.
                fd.name = fd.path.substring(fd.path.lastIndexOf("/") + 1);
                // The suffix test has no dot, so a name such as photo.jpg gives type 1 and goes to
                // the image list, while clip.mp4 keeps the default type 0 and goes to the video
                // list.
                if (f.getPath().endsWith("png") || f.getPath().endsWith("jpg")) {
                    fd.type = 1;
                    Configuration.images.add(fd);
                    fz.add(fd);
                } else if (f.getPath().endsWith("avi") || f.getPath().endsWith("mp4")) {
                    Configuration.videos.add(fd);
                    fz.add(fd);
                } else {
                    // Files with any other ending, and directories, are deleted from disk rather
                    // than listed.
                    f.delete();
                }
            } else {
                f.delete();
            }
        }
        // New entries reach the combined list only after the loop, in the same order they were
        // added to the per-type list.
        Configuration.files.addAll(fz);
    }

    private void shareUtil(String content, String mUri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        File file = new File(mUri);
        // An existing file is sent as a content URI from FileProvider under the authority made of
        // the package name plus .FileProvider; any other path falls back to sending the content
        // string as plain text.
        if (file.exists() && file.isFile()) {
            if (mUri.endsWith(".jpg") || mUri.endsWith(".png")) {
                intent.setType("image/*");
            } else {
                intent.setType("video/*");
            }
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".FileProvider", new File(mUri)));
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }
        L.d("md", "listFiles ::: " + mUri);
        // Needed because getContext may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * One scanned file; file and check live only in memory, while the parcel carries path, name
     * and type.
     */
    public static class Filez implements Parcelable {
        public int position;
        public File file;
        public String path;
        public String name;
        public int type; // 0 video; 1 image;
        public boolean check;

        protected Filez() {

        }

        /**
         * Reads fields in the same order writeToParcel writes them, so both must change together.
         */
        protected Filez(Parcel in) {
            path = in.readString();
            name = in.readString();
            type = in.readInt();
        }

        public static final Creator<Filez> CREATOR = new Creator<Filez>() {
            @Override
            public Filez createFromParcel(Parcel in) {
                return new Filez(in);
            }

            @Override
            public Filez[] newArray(int size) {
                return new Filez[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeString(name);
            dest.writeInt(type);
        }
    }

    static class ViewHolder {
        TextView title;
        ImageView image;
        ImageView icon;
        CheckBox checkBox;
    }

    /**
     * Inner class, so it reads the enclosing view's files list directly instead of holding its own
     * copy.
     */
    class ViewAdapter extends BaseAdapter {
        private TextView noView;

        /**
         * When the list is empty, the message view is created once and stored as the layout's tag,
         * so another grid sharing the same layout reuses it instead of adding a second one. It is
         * shown only while this grid is visible and hidden again once entries exist.
         */
        public void notifyDataSetChange() {
            if (files.size() == 0) {
                Object tag = layout.getTag();
                if (null == noView && null == tag) {
                    noView = new TextView(getContext());
                    noView.setText(R.string.nofile);
                    noView.setTextSize(18);
                    noView.setTextColor(Color.parseColor("#000000"));
                    layout.addView(noView);
                    // The cast assumes the layout is a RelativeLayout, since addView gave the
                    // message that parent's layout params.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) noView.getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    noView.setLayoutParams(params);
                    layout.setTag(noView);
                } else {
                    noView = (TextView) tag;
                }
                if (getVisibility() == View.VISIBLE)
                    noView.setVisibility(View.VISIBLE);
                L.d("md", "surfaceDestroyed  notifyDataSetChange::::" + noView);
            } else {
                if (null != noView) noView.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final Filez fz = (Filez) files.get(position);
            View ret = convertView;
            if (null == convertView) {
                holder = new ViewHolder();
                RelativeLayout itemLayout = new RelativeLayout(getContext());
                ret = itemLayout;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // For example, a value of 360 gives tiles 360 wide and 240 high (360 minus 360/3);
                // the same params object is also given to the image.
                int width = Math.min(Configuration.getWides(App.getContext())[0], Configuration.getWides(App.getContext())[1]) / 2;
                params.width = width;
                params.height = width - width / 3;
                itemLayout.setLayoutParams(params);
                itemLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                int padding = (int) getContext().getResources().getDimension(R.dimen._3sdp);
                itemLayout.setPadding(padding, padding, padding, padding);
                itemLayout.setGravity(Gravity.CENTER);
                holder.image = new ImageView(getContext());
                holder.image.setBackgroundColor(Color.parseColor("#000000"));
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.image.setLayoutParams(params);
                itemLayout.addView(holder.image);
                holder.title = new TextView(getContext());
                holder.title.setTextColor(Color.parseColor("#ffffff"));
                holder.title.setTextSize(getContext().getResources().getDimension(R.dimen._2sdp));
                holder.title.setPadding(5, 0, 0, 0);
                itemLayout.addView(holder.title);
                holder.icon = new ImageView(getContext());
                holder.icon.setImageResource(R.drawable.playback_videos_item_state);
                itemLayout.addView(holder.icon);
                holder.checkBox = new CheckBox(getContext());
                holder.checkBox.setScaleX(0.6f);
                holder.checkBox.setScaleY(0.6f);
                itemLayout.addView(holder.checkBox);
                RelativeLayout.LayoutParams iconP = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
                iconP.addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.icon.setLayoutParams(iconP);

                RelativeLayout.LayoutParams checkP = (RelativeLayout.LayoutParams) holder.checkBox.getLayoutParams();
                checkP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.checkBox.setLayoutParams(checkP);
                ret.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(fz.name);
            load(holder.image, fz.file);
            // Detaching the old listener first keeps setChecked on a recycled row from writing its
            // previous item's flag.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(fz.check);
            // Images open full-screen from a tap anywhere on the tile, passing the parcel, so only
            // path, name and type reach ShowImageActivity.
            if (1 == fz.type) {
                holder.icon.setVisibility(View.INVISIBLE);
                ret.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), ShowImageActivity.class);
                        intent.putExtra("value", fz);
                        getContext().startActivity(intent);
                    }
                });
            } else {
                // Videos clear the tile click left over from a recycled image row and respond only
                // to taps on the centered play icon, which sends the path to MediaActivity.
                ret.setOnClickListener(null);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), MediaActivity.class);
                        intent.putExtra("value", fz.path);
                        getContext().startActivity(intent);
                    }
                });
            }
            ret.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press so it does not also fire the tile's
                    // click; the full refresh redraws the checkbox with the new flag.
                    fz.check = !fz.check;
                    updateView(fz.check);
                    notifyDataSetChange();
                    return true;
                }
            });
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unlike the long press, this does not refresh the list, because the checkbox
                    // already shows the new state.
                    fz.check = isChecked;
                    updateView(fz.check);
                }
            });
            return ret;
        }

    }
}
