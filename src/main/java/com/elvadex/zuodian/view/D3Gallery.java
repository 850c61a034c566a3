/*
 * Shows a horizontal thumbnail strip over a list of GridView.Filez entries. updateView swaps in
 * the caller's list and selects the entry whose path matches. The adapter loads each entry's file
 * through Glide into a fixed-size image, and each selection is passed to one OnItemListener with
 * the entry's name, file and index, and a null drawable. setViewSize only affects views built
 * after it is called, because recycled views keep their layout params.
 */
package com.elvadex.zuodian.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class D3Gallery extends Gallery {
    private int width=350;
    private int hight=220;
    /**
     * Starts empty, and after updateView it is the caller's list object itself, which both the
     * adapter and the selection listener index into.
     */
    private List<Object> datas=new ArrayList<>();
    private final ImageAdapter adapter;
    /**
     * The single receiver of selection events; while it is null, selections are ignored.
     */
    OnItemListener listener;

    public D3Gallery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.adapter=new ImageAdapter();
        setAdapter(adapter);
        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(listener==null){
                    return;
                }
                // position indexes datas directly, the same index that getItemId returns.
                GridView.Filez  filez= (GridView.Filez) datas.get(position);
                listener.onItemSelected(filez.name,null,filez.file,position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    public D3Gallery(Context context) {
        this(context,null);
    }

    public D3Gallery(Context context, AttributeSet attrs) {
        this(context, attrs,0);
     }
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int i) {
            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            // Views are built once and then reused, and the Holder tag keeps the ImageView so a
            // recycled view only reloads its image.
            if(view==null){
                holder=new Holder();
                view=new RelativeLayout(getContext());
                android.widget.ImageView imageView=new android.widget.ImageView(getContext());
                imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                // Unqualified LayoutParams here resolves to the Gallery.LayoutParams inherited by
                // the enclosing class, and width and hight are read only when a view is first
                // built.
                imageView.setLayoutParams(new LayoutParams(width,hight));
                ((RelativeLayout)view).addView(imageView);
                holder.imageView=imageView;
                view.setTag(holder);
             }else {
                holder= (Holder) view.getTag();
            }
            load(holder.imageView,((GridView.Filez) datas.get(i)).file);
            return view;
         }
    }
    class Holder{
        android.widget.ImageView imageView;
    }

    /**
     * Selects the first item whose path equals the given path. If none matches, the list is still
     * replaced and the adapter notified, with the selection left as it was.
     */
    public void updateView(String path,List<Object> datas) {
        this.datas=datas;
        int i=-1;
        for (Object data : datas) {
            i++;
            GridView.Filez filez=(GridView.Filez) data;
            if(filez.path.equals(path)){
                setSelection(i);
                adapter.notifyDataSetChanged();
                return;
            }
        }
        adapter.notifyDataSetChanged();
    }
    public void load(android.widget.ImageView imageView, File file){
        // Glide loads the file URI off the main thread and sets the result into imageView,
        // replacing any earlier request on that same view.
        Glide.with(this).load(Uri.fromFile(file)).into(imageView);
    }

    public interface OnItemListener{
        void onItemSelected(String name, Drawable drawable, File file, int position);
    }
    public void setOnItemListener(OnItemListener listener) {
       this.listener=listener;
     }
    /**
     * Only views created after this call use the new size, so it has to come before the adapter
     * first builds its views.
     */
    public void setViewSize(int w,int h) {
        width=w;
        hight=h;
     }
}
