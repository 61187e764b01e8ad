/*
 * Empty fragment with no layout or behaviour of its own.
 */
package com.dranovan.android.gamecenter.fragment;

import android.support.v4.app.Fragment;

public class BoxScoreFragment extends Fragment {

}
