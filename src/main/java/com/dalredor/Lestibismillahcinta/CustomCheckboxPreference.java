/*
 * A checkbox preference that behaves like the support library's CheckBoxPreference, except that
 * its title may wrap onto several lines.
 */
package com.dalredor.Lestibismillahcinta;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title is looked up after super has bound the row, so the multi-line setting is
        // applied on every bind. A layout without android.R.id.title is left unchanged.
        final TextView vTitle = (TextView) holder.findViewById(android.R.id.title);
        if (vTitle != null) {
            vTitle.setSingleLine(false);
        }
    }
}
