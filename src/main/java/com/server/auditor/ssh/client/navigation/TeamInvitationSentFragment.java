/*
 * Shows a confirmation screen saying instructions were sent to the query held in the activity's
 * SearchViewModel, with that query in white on its own line. onCreateView fetches the shared model
 * and inflates the layout. onViewCreated builds the styled text and wires two buttons that each
 * set an activity result and finish the host activity. Views are found through findViewCached,
 * whose map onDestroyView empties so a recreated hierarchy is searched afresh.
 */
package com.server.auditor.ssh.client.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.IdResources;
import com.server.auditor.ssh.client.R;

import java.util.HashMap;

public final class TeamInvitationSentFragment extends Fragment {
   /**
    * Taken from the activity scope, so it is the same instance other fragments of this activity
    * get for SearchViewModel; it is assigned only when an activity is attached.
    */
   private SearchViewModel viewModel;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      FragmentActivity activity = this.getActivity();
      if (activity != null) {
         ViewModel model = ViewModelProviders.of(activity).get(SearchViewModel.class);
         this.viewModel = (SearchViewModel)model;
      }

      return inflater.inflate(R.layout.team_invitation_sent_fragment_layout, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      SpannableStringBuilder builder = new SpannableStringBuilder(this.getString(R.string.we_ve_sent_instructions_to));
      builder.append("\n");
      // Taking the length after the newline makes the span start at the query: a 20-character
      // prefix plus the newline gives 21, so a 10-character query is colored from 21 to 31.
      int queryStart = builder.length();
      builder.append(this.viewModel.getQuery());
      builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(view.getContext(), R.color.white)), queryStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      ((AppCompatTextView)this.findViewCached(IdResources.we_ve_sent_instructions)).setText(builder, TextView.BufferType.SPANNABLE);
      ((ImageView)this.findViewCached(IdResources.close_button)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            // Close reports a cancelled result while the return button reports OK; the activity is
            // looked up again before each step, and nothing happens once the fragment is detached.
            Activity activity = TeamInvitationSentFragment.this.getActivity();
            if (activity != null) {
               activity.setResult(Activity.RESULT_CANCELED);
            }

            activity = TeamInvitationSentFragment.this.getActivity();
            if (activity != null) {
               activity.finish();
            }

         }
      });
      ((MaterialButton)this.findViewCached(IdResources.return_to_termius_button)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            Activity activity = TeamInvitationSentFragment.this.getActivity();
            if (activity != null) {
               activity.setResult(Activity.RESULT_OK);
            }

            activity = TeamInvitationSentFragment.this.getActivity();
            if (activity != null) {
               activity.finish();
            }

         }
      });
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }

   private HashMap viewCache;

   public void clearViewCache() {
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }

   /**
    * Returns the view for id from the current hierarchy and caches the lookup by its boxed id; it
    * returns null while the fragment has no view, and a null result is looked up again on the next
    * call because it reads as a miss.
    */
   public View findViewCached(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View cached = (View)this.viewCache.get(id);
      if (cached == null) {
         View root = this.getView();
         if (root != null) {
            cached = root.findViewById(id);
            this.viewCache.put(id, cached);
         } else {
            cached = null;
         }
      }

      return cached;
   }
}
