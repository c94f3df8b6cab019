package com.calsatra.push.activity.incident;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import h.b0.c.a;
import h.b0.d.o_2;

/**
 * Supplies the activity's ViewModelStore, so CountryListViewModel lives as long as the activity
 * rather than the fragment.
 */
public final class AddCountryFragmentStoreProvider extends h.b0.d.p_2<ViewModelStore> implements a<ViewModelStore> {
    final Fragment fragment;

    public AddCountryFragmentStoreProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelStore a() {
        // requireActivity throws IllegalStateException when the fragment is not attached, so this
        // must only run after attachment.
        ComponentActivity activity = this.fragment.requireActivity();
        o_2.d(activity, "requireActivity()");
        ViewModelStore viewModelStore = activity.getViewModelStore();
        o_2.d(viewModelStore, "requireActivity().viewModelStore");
        return viewModelStore;
    }
}
