/*
 * Lists the app's sections as a launcher. The class-name array and the titles share positions, so
 * a tap's position picks the class to start. One entry, Email26776, is run as an email action
 * rather than opened as a screen.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the app's sections by title. A tap starts the section's screen; Email26776 opens
 * the email composer.
 */
public class MainActivity extends ListActivity {

  private String[] classes;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Entries are simple class names inside this package. Index i here must match index i of the
    // titles ActivityNames gives.
    classes = getResources().getStringArray(R.array.activity_000_classes);
    String[] titles = new String[classes.length];
    for (int i = 0; i < classes.length; i++) {
      titles[i] = ActivityNames.getActivityName(this, i);
    }
    setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
  }

  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    // Email26776 is handled by its runIntent instead of being started as an activity.
    if ("Email26776".equals(classes[position])) {
      new Email26776().runIntent(this);
    } else {
      // Starts the entry as an activity of this package, the same way ExternalIntents.openAppUri
      // names screens.
      startActivity(new Intent().setClassName(this, getPackageName() + "." + classes[position]));
    }
  }
}
