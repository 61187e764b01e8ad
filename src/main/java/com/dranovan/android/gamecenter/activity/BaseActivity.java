package com.dranovan.android.gamecenter.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the single-form account screens, which set their own layouts.
 */
public class BaseActivity extends AppCompatActivity {
}
