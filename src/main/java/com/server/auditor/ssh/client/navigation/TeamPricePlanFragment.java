/*
 * Inflates the team price plan layout into its container without attaching it, and binds no data
 * or listeners.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;

import java.util.HashMap;

public final class TeamPricePlanFragment extends Fragment {
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      return inflater.inflate(R.layout.team_price_plan_fragment, container, false);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }

   private HashMap viewCache;

   /**
    * Skips clearing when the map was never created, so onDestroyView works on a fresh fragment.
    */
   public void clearViewCache() {
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }
}
