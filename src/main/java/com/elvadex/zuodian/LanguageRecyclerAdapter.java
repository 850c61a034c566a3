/*
 * Lists language names in rows with one checkbox each and keeps the box of the active language
 * ticked. Rows come from the list passed to the constructor, while binding and clicks both consult
 * LanguageListActivity.getLanguagesSupport(), whose entries hold a display name at index 0 and two
 * codes at indexes 1 and 2. Binding compares those codes with LanguageUtil.getLanguage() to choose
 * the ticked row. Tapping a box looks the row's text up by name and hands that entry's codes to
 * LanguageUtil.
 */
package com.elvadex.zuodian;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.multilanguagedemo.LanguageUtil;

import java.util.ArrayList;

// 语言列表的adapter
public class LanguageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "langAdapt";
    private Context mContext;
    /**
     * Held by reference, not copied; row count and row text both read from it, so its order is the
     * display order.
     */
    private ArrayList<String> mDatas;
    private CheckBox langChecked;

    //初始化数据
    public LanguageRecyclerAdapter(Context context, ArrayList<String> dataSet) {
        this.mContext = context;
        mDatas = dataSet;
    }

    //该重载方法用于设置布局
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //加载布局
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_language_item, parent, false);
        return new NormalHolder(view);
    }

    //绑定ViewHolder与数据
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        NormalHolder normalHolder = (NormalHolder) holder;
        Log.i(TAG, String.format("onBindViewHolder[%d]:%s", position, mDatas.get(position)));
        normalHolder.languageText.setText(mDatas.get(position));
        // Rows are recycled, so the box is cleared first; without this a reused holder would keep
        // the tick of whatever row it showed before.
        normalHolder.languageCheckBox.setChecked(false);
        ArrayList<String[]> languages = LanguageListActivity.getLanguagesSupport();
        String[] currentLanguage = LanguageUtil.getLanguage();
        // Finds the first supported entry whose two codes equal the current pair, then ticks this
        // row only if its text equals that entry's name. Example: current {"en","US"} and entry
        // {"English","en","US"} tick the row "English" and leave every other row clear.
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i)[1].compareTo(currentLanguage[0]) == 0 && languages.get(i)[2].compareTo(currentLanguage[1]) == 0) {
                if (languages.get(i)[0].compareTo(normalHolder.languageText.getText().toString()) == 0) {
                    normalHolder.languageCheckBox.setChecked(true);
                }
                // Stops at the first code match even when the names differ, so a later entry with
                // the same codes is never considered.
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Inner class so the click handler can use the adapter's mContext.
     */
    public class NormalHolder extends RecyclerView.ViewHolder {
        public TextView languageText;
        public CheckBox languageCheckBox;

        public NormalHolder(View itemView) {
            super(itemView);

            languageText = itemView.findViewById(R.id.lang_text);
            languageCheckBox = itemView.findViewById(R.id.lang_check);
            languageCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLanguage(languageText.getText().toString());
                }
            });
        }

        /**
         * Scans every entry without stopping, so each entry whose name equals language_name
         * triggers a change, and a name with no entry does nothing. An entry whose two codes are
         * both empty means following the system language instead of a fixed one.
         */
        private void changeLanguage(String language_name) {
            ArrayList<String[]> languages = LanguageListActivity.getLanguagesSupport();
            for (int i = 0; i < languages.size(); i++) {
                if (languages.get(i)[0].compareTo(language_name) == 0) {
                    if (languages.get(i)[1].compareTo("") == 0 && languages.get(i)[2].compareTo("") == 0) {
                        LanguageUtil.followSystemLanguage(mContext);
                    } else {
                        LanguageUtil.changeLanguage(mContext, languages.get(i)[1], languages.get(i)[2]);
                    }
                }
            }
        }
    }
}
