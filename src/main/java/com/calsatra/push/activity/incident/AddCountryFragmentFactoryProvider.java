package com.calsatra.push.activity.incident;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import h.b0.c.a;
import h.b0.d.o_2;

/**
 * Supplies the activity's default factory. Paired with AddCountryFragmentStoreProvider, the view
 * model is built and stored on the activity side.
 */
public final class AddCountryFragmentFactoryProvider extends h.b0.d.p_2<ViewModelProvider.Factory> implements a<ViewModelProvider.Factory> {
    final Fragment fragment;

    public AddCountryFragmentFactoryProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelProvider.Factory a() {
        // Throws if the fragment is not attached to an activity.
        ComponentActivity activity = this.fragment.requireActivity();
        o_2.d(activity, "requireActivity()");
        return activity.getDefaultViewModelProviderFactory();
    }
}
