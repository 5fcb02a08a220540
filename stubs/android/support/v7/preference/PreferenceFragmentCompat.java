/*
 * Stand-in for the support library's PreferenceFragmentCompat: an android.app.Fragment showing
 * its preference screen in a ListView that the framework's android.preference.PreferenceScreen
 * binds.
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
  protected PreferenceManager preferenceManager;
  /** The context preferences are built with. */
  protected Context styledContext;
  /** Whether a screen has been set. */
  protected boolean havePrefs;
  /** Whether the view is ready for binding. */
  protected boolean initDone;
  /** Message 1 binds the screen into the view. */
  protected final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        bindPreferences();
      }
    }
  };

  private ListView list;

  /** Builds the preferences; called once the fragment is created. */
  public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The activity itself, with no preference theme applied as the library does.
    styledContext = getActivity();
    preferenceManager = new PreferenceManager(getActivity());
    // rootKey is always null here, where the library passes the fragment's preference-root
    // argument.
    onCreatePreferences(savedInstanceState, null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A ListView with id android.R.id.list, where the library shows a RecyclerView.
    list = new ListView(getActivity());
    list.setId(android.R.id.list);
    return list;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (havePrefs) {
      bindPreferences();
    }
    initDone = true;
  }

  /** The current preference screen. */
  public PreferenceScreen getPreferenceScreen() {
    return preferenceManager.preferenceScreen;
  }

  /** Finds a preference of the current screen by key. */
  public Preference findPreference(CharSequence key) {
    return preferenceManager != null && preferenceManager.preferenceScreen != null
        ? preferenceManager.preferenceScreen.findPreference(key) : null;
  }

  private void bindPreferences() {
    PreferenceScreen screen = getPreferenceScreen();
    if (screen != null && list != null) {
      screen.screen.bind(list);
    }
  }
}
