/*
 * Shows the premium plan price in the new design, driven by the activity-scoped
 * NavigationViewModel: priceMajor is split into a major and a minor text view, and firstLine sets
 * the currency sign, with fixed fallbacks when a value is null. A text watcher on the major view
 * keeps the currency sign at half its text size. Views are found through findViewCached and kept
 * in a map until the view is destroyed.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public final class PremiumPriceNewDesignFragment extends Fragment {
    private HashMap viewCache;
    private NavigationViewModel viewModel;

    /**
     * Splits just after the last non-digit: the major view gets everything up to and including it,
     * and the minor view gets the trailing digits. Example: "4.99" stops at index 1, so i is 2,
     * the major is "4." and the minor is "99". With no non-digit, as in "499", i is 0, the major
     * is empty and the minor is "499"; "" gives two empty texts.
     */
    private final void formatPrice(String str) {
        StringBuilder sb = new StringBuilder(str);
        String text = sb.toString();
        int length = text.length() - 1;
        // Find the last non-digit character; the digits after it are the minor part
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
        AppCompatTextView appCompatTextView = (AppCompatTextView) findViewCached(IdResources.premium_adv_price);
        int i = length + 1;
        String substring = sb.substring(0, i);
        appCompatTextView.setText(substring);
        AppCompatTextView appCompatTextView2 = (AppCompatTextView) findViewCached(IdResources.premium_adv_price_minor);
        String substring2 = sb.substring(i, sb.length());
        appCompatTextView2.setText(substring2);
    }

    /**
     * Observers follow the fragment's lifecycle, firing only while it is started and removed when
     * it is destroyed; firstLine serves as the currency sign.
     */
    private final void observeViewModel() {
        this.viewModel.getPriceMajor().observe(this, new Observer<String>() {
            @Override
            public final void onChanged(String price) {
                // A null price falls back to "4.99", shown as "4." and "99".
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
     * Listens on the major view only, so the sign follows the major text size and ignores the
     * minor view.
     */
    private final void addPriceTextWatcher() {
        ((AppCompatTextView) findViewCached(IdResources.premium_adv_price)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                AppCompatTextView currencySign = (AppCompatTextView) findViewCached(IdResources.currency_sign);
                TextView price = (AppCompatTextView) findViewCached(IdResources.premium_adv_price);
                // getTextSize is in pixels, so COMPLEX_UNIT_PX sets exactly half of it; a 40px
                // major gives a 20px sign.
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
            // Taken from the activity's store, so it is shared with the activity and the other
            // price fragments. Without an activity the field stays null, and observeViewModel
            // needs it set.
            ViewModel model = ViewModelProviders.of(activity).get(NavigationViewModel.class);
            this.viewModel = (NavigationViewModel) model;
        }
        return layoutInflater.inflate(R.layout.premium_price_plan_new_design_fragment, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The watcher must exist before the observers first set the price, or the initial sign
        // size would not be adjusted.
        addPriceTextWatcher();
        observeViewModel();
    }

    /**
     * Serves a view from the map or finds and stores it. Returns null without caching while
     * getView is null, before the view exists or after it is destroyed. An id not found is stored
     * as null and searched again next time.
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
        // Clearing after destruction keeps stale views from being served to the next view
        // hierarchy.
        clearViewCache();
    }
}
