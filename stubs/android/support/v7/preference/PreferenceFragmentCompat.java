/*
 * Stand-in for the support library's PreferenceFragmentCompat under its short member names: an
 * android.app.Fragment showing its preference screen in a ListView that the framework's
 * android.preference.PreferenceScreen binds.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends android.app.Fragment {
  /** The preference manager. */
  protected d a_4;
  /** The context preferences are built with. */
  protected Context d_3;
  /** Whether a screen has been set. */
  protected boolean b;
  /** Whether the view is ready for binding. */
  protected boolean c_3;
  /** Message 1 binds the screen into the view. */
  protected final Handler e = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        bindPreferences();
      }
    }
  };

  private ListView list;

  /** Builds the preferences; called once the fragment is created. */
  public abstract void a();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    d_3 = getActivity();
    a_4 = new d(getActivity());
    a();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    list = new ListView(getActivity());
    list.setId(android.R.id.list);
    return list;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (b) {
      bindPreferences();
    }
    c_3 = true;
  }

  /** The current preference screen. */
  public PreferenceScreen b() {
    return a_4.c;
  }

  /** Finds a preference of the current screen by key. */
  public Preference a(CharSequence key) {
    return a_4 != null && a_4.c != null ? a_4.c.b(key) : null;
  }

  private void bindPreferences() {
    PreferenceScreen screen = b();
    if (screen != null && list != null) {
      screen.screen.bind(list);
    }
  }
}
