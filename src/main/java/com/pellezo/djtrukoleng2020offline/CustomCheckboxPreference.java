/*
 * A checkbox preference that, after the standard binding, lets its title wrap over several lines
 * instead of being held to one; the four constructors only pass through to CheckBoxPreference.
 */
package com.pellezo.djtrukoleng2020offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
    super(context, attributeSet, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    TextView titleView = (TextView) holder.findViewById(android.R.id.title);
    // The bound layout may lack a view with the platform title id, in which case the lookup gives
    // null and the title is left as bound.
    if (titleView != null) {
      titleView.setSingleLine(false);
    }
  }
}
