/*
 * Feeds a spinner four fixed language entries, each shown as its localized name in the platform's
 * dropdown row layout; getItem hands back the Language, so the caller reads the code from the
 * selected item.
 */
package com.lorvilio.dguard_android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.model.Language;

import java.util.ArrayList;

/**
 * The languages the app can be shown in. Item 0 has an empty code (no choice); items 1 to 3 are
 * es, en and pt, the order of the language radio buttons in the settings.
 */
public class LanguageSpinnerListAdapter extends BaseAdapter {

    private ArrayList<Language> languages = new ArrayList<>();
    private Activity mContext;

    public LanguageSpinnerListAdapter(Activity context) {
        this.mContext = context;
        // Labels are read from the activity's resources once, here, so they stay in the language
        // that was active when the adapter was built.
        languages.add(new Language("", context.getString(R.string.lbl_language_choose)));
        languages.add(new Language("es", context.getString(R.string.lbl_language_spanish)));
        languages.add(new Language("en", context.getString(R.string.lbl_language_english)));
        languages.add(new Language("pt", context.getString(R.string.lbl_language_portuguese)));
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int i) {
        return languages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so it matches the index used by getItem and the order of
        // the entries above.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused and only its text is reset; inflating with attach set to false
        // leaves it to the spinner to add the row.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(languages.get(position).getName());
        return view;
    }
}
