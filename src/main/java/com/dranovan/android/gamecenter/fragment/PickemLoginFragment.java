/*
 * A login prompt screen whose button starts AccountSetupActivity for a result under request code
 * 0. When that activity returns RESULT_OK, the host activity is told through OnPickemLogin, so the
 * host must implement that interface. A screen-view event is sent the first time the fragment
 * becomes visible while attached.
 */
package com.dranovan.android.gamecenter.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dranovan.android.gamecenter.R;
import com.dranovan.android.gamecenter.activity.AccountSetupActivity;
import com.dranovan.android.gamecenter.analytics.Beacon;

public class PickemLoginFragment extends Fragment {

    private static final String TAG = "PickemLoginFragment";
    private static final String SCREEN_NAME = "Pickem / Login";

    Button proceedButton;
    boolean firedTracker;

    /**
     * Callback the host activity must implement. onActivityResult casts to it without checking.
     */
    public interface OnPickemLogin {
        void onPickemLogin();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pickem_login, container, false);

        proceedButton = (Button) root.findViewById(R.id.proceedButton);

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AccountSetupActivity.class);
                // Request code 0 is the value onActivityResult matches on.
                startActivityForResult(intent, 0);
            }
        });

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            // A cancelled or failed setup notifies nobody, and this screen stays shown.
            if (resultCode == Activity.RESULT_OK) {
                ((OnPickemLogin)getActivity()).onPickemLogin();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Sends the event only once per instance. A hint that arrives before attach, with
        // getActivity() null, is skipped until a later call.
        if (isVisibleToUser && !firedTracker && getActivity() != null) {
            Beacon.trackScreen(getActivity().getApplication(), SCREEN_NAME);
            firedTracker = true;
        }
    }
}
