/*
 * Gives any Fragment typed properties for the plan-choosing layout's buttons, plan groups,
 * footers, header, bottom sheet, tab strip and pager. Nothing is cached: every read calls
 * requireView and findViewById again. A getter therefore works only while the fragment has a view.
 * It throws IllegalStateException before the view is created or after it is destroyed, and
 * NullPointerException through !! when the current layout has no view with that id.
 */
package kotlinx.android.synthetic.main.choose_plan_fragment_layout

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.navigation.TermiusTabStrip

/*
 * The views of layout/choose_plan_fragment_layout.xml, as the removed Kotlin Android Extensions
 * plugin gave them to the fragment showing that layout: each property looks its view up in the
 * fragment's view.
 */

val Fragment.back_button: AppCompatImageButton
    get() = requireView().findViewById<AppCompatImageButton>(R.id.back_button)!!
/**
 * The property extends Fragment, not one fragment class, so it compiles in any fragment that
 * imports it but works only where that fragment's view really holds this id.
 */
val Fragment.basic_plan_button: Button
    get() = requireView().findViewById<Button>(R.id.basic_plan_button)!!
val Fragment.basic_plan_group: LinearLayout
    get() = requireView().findViewById<LinearLayout>(R.id.basic_plan_group)!!
val Fragment.bill_monthly_footer: TextView
    get() = requireView().findViewById<TextView>(R.id.bill_monthly_footer)!!
val Fragment.bill_yearly_footer: TextView
    get() = requireView().findViewById<TextView>(R.id.bill_yearly_footer)!!
val Fragment.bottom_sheet_container: LinearLayout
    get() = requireView().findViewById<LinearLayout>(R.id.bottom_sheet_container)!!
val Fragment.bottom_sheet_container_shadow: View
    get() = requireView().findViewById<View>(R.id.bottom_sheet_container_shadow)!!
val Fragment.header_background_view: View
    get() = requireView().findViewById<View>(R.id.header_background_view)!!
val Fragment.header_title: TextView
    get() = requireView().findViewById<TextView>(R.id.header_title)!!
val Fragment.monthly_subscription: MaterialButton
    get() = requireView().findViewById<MaterialButton>(R.id.monthly_subscription)!!
val Fragment.premium_plan_group: LinearLayout
    get() = requireView().findViewById<LinearLayout>(R.id.premium_plan_group)!!
val Fragment.restore_subscription_button: Button
    get() = requireView().findViewById<Button>(R.id.restore_subscription_button)!!
/**
 * The found view is cast to the declared type where the value is used, so a view of another class
 * under this id fails with ClassCastException there rather than inside findViewById.
 */
val Fragment.tab_strip: TermiusTabStrip
    get() = requireView().findViewById<TermiusTabStrip>(R.id.tab_strip)!!
val Fragment.team_plan_button: Button
    get() = requireView().findViewById<Button>(R.id.team_plan_button)!!
val Fragment.team_plan_group: LinearLayout
    get() = requireView().findViewById<LinearLayout>(R.id.team_plan_group)!!
/**
 * Each read searches the view tree again; code that reads the pager many times in a row can keep
 * it in a local instead.
 */
val Fragment.view_pager: ViewPager
    get() = requireView().findViewById<ViewPager>(R.id.view_pager)!!
val Fragment.yearly_subscription: MaterialButton
    get() = requireView().findViewById<MaterialButton>(R.id.yearly_subscription)!!
