package com.draviza.sdk.ui;

import android.support.v4.app.FragmentActivity;

/**
 * The support FragmentActivity every SDK screen extends, so the screens can host support
 * fragments (getSupportFragmentManager). It sets no content view and no window feature, so a
 * subclass may still call requestWindowFeature after super.onCreate.
 */
public class BaseActivity extends FragmentActivity {
}
