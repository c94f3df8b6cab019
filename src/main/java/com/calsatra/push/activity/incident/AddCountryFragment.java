/*
 * Shows a spinner of countries from CountryListViewModel and passes the chosen country name to the
 * supplied callback when the add button is pressed. The view model comes lazily from the host
 * activity's store and factory, so it is shared with that activity and not owned by the fragment.
 * The spinner and the button are wired in onActivityCreated, after onCreateView has inflated the
 * layout they are looked up in.
 */
package com.calsatra.push.activity.incident;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;

import com.calsatra.push.R;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AddCountryFragment extends IncidentPageFragment {
    /**
     * The host activity, used as the context for the spinner adapter.
     */
    private final FragmentActivity fragment;
    private final Lazy viewModel;
    /**
     * Receives the selected spinner item's text on each submit.
     */
    private final Function1<String, Unit> onAddCountry;

    public AddCountryFragment(
            FragmentActivity fragment,
            Function1<? super String, Unit> addCountry) {
        super();
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(addCountry, "addCountry");
        this.fragment = fragment;
        onAddCountry = (Function1<String, Unit>) addCountry;
        // The view model is created on the first getViewModel call, and the two providers scope it
        // to the host activity.
        viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(CountryListViewModel.class), new AddCountryFragmentStoreProvider(this), new AddCountryFragmentFactoryProvider(this));
    }

    private CountryListViewModel getViewModel() {
        return (CountryListViewModel) viewModel.getValue();
    }

    private void bindSubmitButton() {
        ((Button) ((this.getView() == null ? null : this.getView().findViewById(R.id.addCountryButton)))).setOnClickListener((View.OnClickListener) (view) -> onSubmitClicked(AddCountryFragment.this, view));
    }

    /**
     * Reads the spinner's current selection as text through toString and passes it to
     * onAddCountry.
     */
    private static void onSubmitClicked(final AddCountryFragment self, final android.view.View view) {
        final String country = ((Spinner) ((self.getView() == null ? null : self.getView().findViewById(R.id.countrySpinner)))).getSelectedItem().toString();
        self.onAddCountry.invoke(country);
    }

    private void populateCountrySpinner() {
        // Closed rows use the one-line dropdown item layout, and the open list uses the spinner
        // dropdown layout.
        final ArrayAdapter adapter = new ArrayAdapter(this.fragment, android.R.layout.simple_dropdown_item_1line, this.getViewModel().getCountries());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) (((this.getView() == null) ? null : this.getView().findViewById(R.id.countrySpinner)))).setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(final android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner is filled before the button is bound, and both need the view returned by
        // onCreateView.
        this.populateCountrySpinner();
        this.bindSubmitButton();
    }

    @Override
    public android.view.View onCreateView(final android.view.LayoutInflater inflater, final android.view.ViewGroup container, final android.os.Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.incident_add_country, container, false);
    }
}
