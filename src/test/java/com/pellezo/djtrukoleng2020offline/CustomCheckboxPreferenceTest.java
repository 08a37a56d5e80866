/*
 * Checks in Robolectric that binding a CustomCheckboxPreference lifts the single-line limit on its
 * title. The row is built by hand, with its TextView under android.R.id.title, the id the holder
 * looks the title up by.
 */
package com.pellezo.djtrukoleng2020offline;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

  @Test
  public void boundTitleWrapsInsteadOfStayingOnOneLine() {
    Context context = RuntimeEnvironment.getApplication();
    LinearLayout row = new LinearLayout(context);
    TextView title = new TextView(context);
    title.setId(android.R.id.title);
    // Starting single-line makes the assertion meaningful: only the bind can turn it off.
    title.setSingleLine(true);
    row.addView(title);

    CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
    preference.setTitle("A long title that needs more than one line to be read in full");
    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

    assertFalse(title.isSingleLine());
  }
}
