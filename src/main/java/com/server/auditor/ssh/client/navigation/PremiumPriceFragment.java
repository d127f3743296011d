/*
 * Shows the premium plan price, driven by the activity-scoped NavigationViewModel: priceMajor sets
 * the price text and firstLine sets the currency sign, with fixed fallbacks when a value is null.
 * The price is drawn with the part from its last non-digit to the end at half size. A text watcher
 * keeps the currency sign at half the price's text size after each change. Views are found through
 * findViewCached and kept in a map until the view is destroyed.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.IdResources;

import java.util.HashMap;

public final class PremiumPriceFragment extends Fragment {
    private HashMap viewCache;
    private NavigationViewModel viewModel;

    /**
     * Scans back from the end for the last non-digit and shrinks everything from it to the end.
     * Example: "4.99" stops at '.' (index 1), so ".99" is half size and "4" stays full size. "4.99
     * USD" stops at 'D', so only that letter shrinks. "499" or "" find no non-digit, leaving
     * length -1 and no span.
     */
    private final void formatPrice(String str) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str);
        String text = spannableStringBuilder.toString();
        int length = text.length() - 1;
        // Find the last non-digit character; the part from it to the end is shown at half size
        while (true) {
            if (length < 0) {
                length = -1;
                break;
            } else if (!Character.isDigit(text.charAt(length))) {
                break;
            } else {
                length--;
            }
        }
        if (length != -1) {
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.5f), length, spannableStringBuilder.length(), 33);
        }
        ((AppCompatTextView) findViewCached(IdResources.premium_adv_price)).setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Observers are tied to the fragment's lifecycle, so they fire only while it is started and
     * are removed when it is destroyed. firstLine is used here as the currency sign.
     */
    private final void observeViewModel() {
        this.viewModel.getPriceMajor().observe(this, new Observer<String>() {
            @Override
            public final void onChanged(String price) {
                // A null price falls back to "4.99", which formatPrice shows as "4" full size and
                // ".99" half size.
                formatPrice(price == null ? "4.99" : price);
            }
        });
        this.viewModel.getFirstLine().observe(this, new Observer<String>() {
            @Override
            public final void onChanged(String sign) {
                TextView currencySign = (AppCompatTextView) findViewCached(IdResources.currency_sign);
                currencySign.setText(sign == null ? "$" : sign);
            }
        });
    }

    /**
     * Listens on the price view, so every price change also resizes the sign.
     */
    private final void addPriceTextWatcher() {
        ((AppCompatTextView) findViewCached(IdResources.premium_adv_price)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                AppCompatTextView currencySign = (AppCompatTextView) findViewCached(IdResources.currency_sign);
                TextView price = (AppCompatTextView) findViewCached(IdResources.premium_adv_price);
                // getTextSize returns pixels, so COMPLEX_UNIT_PX applies half of it with no
                // density conversion; a 48px price gives a 24px sign.
                currencySign.setTextSize(TypedValue.COMPLEX_UNIT_PX, price.getTextSize() / 2);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Fetched from the activity's store, so this fragment, its sibling fragments and the
            // activity share one NavigationViewModel instance. With no activity attached the field
            // stays null, and observeViewModel relies on it being set.
            ViewModel model = ViewModelProviders.of(activity).get(NavigationViewModel.class);
            this.viewModel = (NavigationViewModel) model;
        }
        return layoutInflater.inflate(R.layout.premium_price_plan_fragment, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The watcher is added before the observers, so the first price they set already resizes
        // the sign.
        addPriceTextWatcher();
        observeViewModel();
    }

    /**
     * Returns the cached view for an id if there is one. Otherwise, while getView is null (before
     * onCreateView returns or after the view is destroyed), it returns null without caching; else
     * it looks the view up and stores it. A lookup that finds nothing stores null, so that id is
     * searched again on the next call.
     */
    public View findViewCached(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the map after the view is destroyed makes the next view hierarchy be looked up
        // fresh, not through stale views.
        clearViewCache();
    }
}
