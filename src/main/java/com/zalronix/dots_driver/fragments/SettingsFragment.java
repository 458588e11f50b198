/*
 * Lets the user switch the app language between two entries from a settings screen. Tapping the
 * languages label opens a dialog whose list is filled by the inner ListAdapter from the items
 * array. Choosing position 0 or 1 sets the default Locale and the base context's resource
 * configuration, restarts the activity through resetScreen, and saves the language code under
 * "LANG" in the default SharedPreferences. The chosen locale is kept in a field so that
 * onConfigurationChanged can apply it again.
 */
package com.zalronix.dots_driver.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.enums.FirebaseCustomParam;
import com.zalronix.dots_driver.utilities.Helper;

import java.util.Locale;

public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";

    /**
     * Null until a language is picked in this fragment, and onConfigurationChanged reapplies it
     * only once it is set.
     */
    private Locale locale;
    private View view;
    private NavigationDrawerActivity navigationDrawerActivity;
    private String[] items;

    public static SettingsFragment newInstance(int sectionNumber) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restarts the activity by finishing it and starting its own intent again. Transition
     * animations are switched off on both sides, through overridePendingTransition(0, 0) and
     * FLAG_ACTIVITY_NO_ANIMATION. A null activity is ignored, and any exception is reported with
     * the user and logged.
     */
    public static void resetScreen(Activity activity) {
        if (activity != null) {
            try {
                Intent intent = activity.getIntent();
                activity.overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.finish();
                activity.overridePendingTransition(0, 0);
                activity.startActivity(intent);
            } catch (Exception e) {
                Helper.reportException(e, new UserRepository(activity).getUser());
                Log.e(TAG, "resetScreen: ", e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept and reused when the fragment's view is recreated. initViews
        // still runs each time and sets a new click listener.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_settings, container, false);
        }
        initViews();
        return view;
    }

    private void initViews() {
        try {
            // The order here must match the switch in the item click handler: position 0 maps to
            // "ar" and position 1 to "en".
            items = new String[]{"العربية", "English"};
            // One editor and one Configuration are captured up front and shared by every later
            // click on the dialog list.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            final Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
            TextView tvLanguages = view.findViewById(R.id.tvLanguages);
            tvLanguages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new dialog is built and shown on each tap, and its list is then filled
                    // from items.
                    final Dialog dialog = new Dialog(navigationDrawerActivity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.languages_dialog);
                    dialog.show();
                    ListView lvLanguages = dialog.findViewById(R.id.lvLanguages);
                    lvLanguages.setAdapter(new ListAdapter());
                    lvLanguages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String lang = "";
                            switch (position) {
                                case 0:
                                    // Dismisses the dialog and logs the choice. It then sets the
                                    // locale as the default and on the base resources before
                                    // resetScreen, so the restart happens after the new
                                    // configuration is in place.
                                    dialog.dismiss();
                                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                                            FirebaseCustomParam.PRESS_BUTTON_CHOOSE_ARABIC.getValue(), null,
                                            new UserRepository(getActivity()).getUser());
                                    lang = "ar";
                                    locale = new Locale(lang);
                                    Locale.setDefault(locale);
                                    config.setLocale(locale);
                                    requireActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
                                    resetScreen(getActivity());
                                    break;

                                case 1:
                                    dialog.dismiss();
                                    Helper.logEvent(navigationDrawerActivity.mFirebaseAnalytics,
                                            FirebaseCustomParam.PRESS_BUTTON_CHOOSE_ENGLISH.getValue(), null,
                                            new UserRepository(getActivity()).getUser());
                                    // Same steps as the first entry, with the code "en".
                                    lang = "en";
                                    locale = new Locale(lang);
                                    Locale.setDefault(locale);
                                    config.setLocale(locale);
                                    requireActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
                                    resetScreen(getActivity());
                                    break;
                            }
                            // Runs after resetScreen has only requested the restart, so the choice
                            // is still saved in this handler. commit writes synchronously, so the
                            // value is stored before the handler returns.
                            editor.putString("LANG", lang);
                            editor.commit();
                        }
                    });
                }
            });
        } catch (Exception e) {
            Helper.reportException(e, new UserRepository(getActivity()).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Puts the picked locale into the incoming configuration and the default Locale, so the
        // updated resources carry it rather than the locale the new configuration brought.
        if (locale != null) { //if locale is changed in this fragment.
            config.setLocale(locale);
            Locale.setDefault(locale);
            getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Feeds the two language names from items into the dialog list, one row per entry.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0. The click handler switches on position, so ids are not used.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Inflates a row only when the list has none to recycle. Otherwise it reuses the given
            // view and just resets its text.
            if (view == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.layout_language, viewGroup, false);
            }
            TextView tvLanguage = view.findViewById(R.id.app_language);
            tvLanguage.setText(items[position]);
            return view;
        }
    }
}
