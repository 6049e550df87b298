/*
 * Routes a PreferenceActivity's lifecycle through an AppCompatDelegate so that the screen can
 * offer AppCompat's support action bar. In onCreate the delegate is set up before the framework's
 * own onCreate runs. Each later callback calls super first and then forwards to the delegate.
 * getDelegate creates the delegate on first use and keeps it in mDelegate, so every callback
 * reaches the same instance.
 */
package com.dallanix.thenationapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity that gets its action bar from AppCompat through an AppCompatDelegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be installed before super.onCreate, so that it is in place
        // before any view is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // No AppCompatCallback is passed.
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
