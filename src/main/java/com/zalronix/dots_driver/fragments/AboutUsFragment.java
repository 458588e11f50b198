/*
 * Fills an about screen with the app version and the stored user's carrier name, logo, email,
 * phone and description. The layout is inflated once and kept in a field, and initViews fills it
 * again from UserRepository each time the view is requested. Any failure while filling it is
 * reported through Helper together with the current user, then logged.
 */
package com.zalronix.dots_driver.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalronix.dots_driver.R;
import com.zalronix.dots_driver.activities.NavigationDrawerActivity;
import com.zalronix.dots_driver.database.Repositories.UserRepository;
import com.zalronix.dots_driver.models.UserModel;
import com.zalronix.dots_driver.utilities.Helper;

public class AboutUsFragment extends Fragment {

    private static String TAG = "AboutUsFragment";
    //region  Variables
    private NavigationDrawerActivity navigationDrawerActivity;
    private View view;
    //endregion

    //region Life Cycle
    public static AboutUsFragment newInstance(int sectionNumber) {
        AboutUsFragment fragment = new AboutUsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is a NavigationDrawerActivity; any other host makes this cast throw
        // ClassCastException.
        navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is reused across onCreateView calls, so inflation happens only on the first
        // call; attachToRoot is false because the fragment manager adds the returned view itself.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_about_us, container, false);
        }

        // Runs on every onCreateView on the reused view, so every text is set, never appended.
        initViews();
        return view;
    }

    //endregion

    //region UI Functions
    private void initViews() {
        try {
            TextView version = view.findViewById(R.id.textViewAppVersion);
            version.setText(getString(R.string.version) + " " + Helper.getApplicationVersionName(getActivity()));
            UserRepository userRepository = new UserRepository(getContext());
            // Null when no user row exists; the next carrier call then throws, which leaves the
            // carrier fields unfilled until the catch below handles it.
            UserModel user=userRepository.getUser() ;

            TextView carrierInfo =view.findViewById(R.id.txtCarrierInfo);
            carrierInfo.setText(getString(R.string.operated_by)+ " "+user.getCarrierName(getContext()));

            ImageView carrierImage =view.findViewById(R.id.ivCarrier);
            Helper.loadImageURL(getContext(),user.getCarrierLogo(),carrierImage,null);

            TextView carrierEmail =view.findViewById(R.id.txtCarrierEmail);
            carrierEmail.setText(user.getCarrierEmail());

            TextView carrierPhone =view.findViewById(R.id.txtCarrierPhone);
            carrierPhone.setText(user.getCarrierPhone());

            TextView carrierDescription =view.findViewById(R.id.txtCarrierDescription);
            carrierDescription.setText(user.getCarrierDescription());


        } catch (Exception e) {
            // Uses the activity saved in onCreate as the context and reads the user again for the
            // report.
            Helper.reportException(e,new UserRepository(navigationDrawerActivity).getUser());
            Log.e(TAG, "initViews: ", e);
        }
    }
    //endregion

    //region Handlers

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
    //endregion
}
