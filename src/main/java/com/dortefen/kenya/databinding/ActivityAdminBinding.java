/*
 * Gives the admin screen typed access to its views. Either inflate overload inflates
 * R.layout.activity_admin and hands the root to bind, which looks up all fourteen views by id in a
 * fixed order. Only when every lookup succeeds does it cast the root to LinearLayout and call the
 * private constructor; otherwise it throws, naming the first id it could not find. getRoot returns
 * that same LinearLayout.
 */
package com.dortefen.kenya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.dortefen.kenya.R;

/**
 * Holds the views of activity_admin (the admin's screen). Each field is assigned once in the
 * constructor and is non-null once bind has returned.
 */
public final class ActivityAdminBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot. Its type is LinearLayout because bind casts the
   * inflated root, so a layout whose root is another view type fails there with a
   * ClassCastException, after all id lookups have passed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final ScrollView layoutDashboard;

  /**
   * One RecyclerView serves every tab: AdminTest selects tabs 1 to 4 and reads whichever rows it
   * holds at that moment.
   */
  @NonNull
  public final RecyclerView rvContent;

  /**
   * AdminTest selects tabs by index, from 1 (schools) to 4 (trips), so reordering the tabs changes
   * which list each index shows.
   */
  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView tvPendingPayments;

  @NonNull
  public final TextView tvRevenue;

  @NonNull
  public final TextView tvStatActive;

  @NonNull
  public final TextView tvStatBuses;

  @NonNull
  public final TextView tvStatDrivers;

  @NonNull
  public final TextView tvStatExpired;

  @NonNull
  public final TextView tvStatLive;

  @NonNull
  public final TextView tvStatSchools;

  @NonNull
  public final TextView tvStatStudents;

  /**
   * Private, so bind is the only way to get an instance, and every argument comes from a lookup
   * that already passed its null check.
   */
  private ActivityAdminBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnRefresh, @NonNull ScrollView layoutDashboard,
      @NonNull RecyclerView rvContent, @NonNull TabLayout tabLayout,
      @NonNull TextView tvPendingPayments, @NonNull TextView tvRevenue,
      @NonNull TextView tvStatActive, @NonNull TextView tvStatBuses,
      @NonNull TextView tvStatDrivers, @NonNull TextView tvStatExpired,
      @NonNull TextView tvStatLive, @NonNull TextView tvStatSchools,
      @NonNull TextView tvStatStudents) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.btnRefresh = btnRefresh;
    this.layoutDashboard = layoutDashboard;
    this.rvContent = rvContent;
    this.tabLayout = tabLayout;
    this.tvPendingPayments = tvPendingPayments;
    this.tvRevenue = tvRevenue;
    this.tvStatActive = tvStatActive;
    this.tvStatBuses = tvStatBuses;
    this.tvStatDrivers = tvStatDrivers;
    this.tvStatExpired = tvStatExpired;
    this.tvStatLive = tvStatLive;
    this.tvStatSchools = tvStatSchools;
    this.tvStatStudents = tvStatStudents;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root takes no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the view separately, because inflating
    // with attach set to true would return the parent rather than the layout's root, and bind
    // needs the root.
    View root = inflater.inflate(R.layout.activity_admin, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdminBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id and report it below.
    int id;
    missingId: {
      // Lookups run in this fixed order, so when several views are missing only the first is
      // reported. For example, with both btnRefresh and tvRevenue absent, the message names
      // btnRefresh.
      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.layoutDashboard;
      ScrollView layoutDashboard = ViewBindings.findChildViewById(rootView, id);
      if (layoutDashboard == null) {
        break missingId;
      }

      id = R.id.rvContent;
      RecyclerView rvContent = ViewBindings.findChildViewById(rootView, id);
      if (rvContent == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tvPendingPayments;
      TextView tvPendingPayments = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingPayments == null) {
        break missingId;
      }

      id = R.id.tvRevenue;
      TextView tvRevenue = ViewBindings.findChildViewById(rootView, id);
      if (tvRevenue == null) {
        break missingId;
      }

      id = R.id.tvStatActive;
      TextView tvStatActive = ViewBindings.findChildViewById(rootView, id);
      if (tvStatActive == null) {
        break missingId;
      }

      id = R.id.tvStatBuses;
      TextView tvStatBuses = ViewBindings.findChildViewById(rootView, id);
      if (tvStatBuses == null) {
        break missingId;
      }

      id = R.id.tvStatDrivers;
      TextView tvStatDrivers = ViewBindings.findChildViewById(rootView, id);
      if (tvStatDrivers == null) {
        break missingId;
      }

      id = R.id.tvStatExpired;
      TextView tvStatExpired = ViewBindings.findChildViewById(rootView, id);
      if (tvStatExpired == null) {
        break missingId;
      }

      id = R.id.tvStatLive;
      TextView tvStatLive = ViewBindings.findChildViewById(rootView, id);
      if (tvStatLive == null) {
        break missingId;
      }

      id = R.id.tvStatSchools;
      TextView tvStatSchools = ViewBindings.findChildViewById(rootView, id);
      if (tvStatSchools == null) {
        break missingId;
      }

      id = R.id.tvStatStudents;
      TextView tvStatStudents = ViewBindings.findChildViewById(rootView, id);
      if (tvStatStudents == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups found their view; the cast of rootView happens
      // here, so it is the last check.
      return new ActivityAdminBinding((LinearLayout) rootView, btnLogout, btnRefresh,
          layoutDashboard, rvContent, tabLayout, tvPendingPayments, tvRevenue, tvStatActive,
          tvStatBuses, tvStatDrivers, tvStatExpired, tvStatLive, tvStatSchools, tvStatStudents);
    }
    // id still holds the failed lookup's id because each step assigns it just before searching.
    // getResourceName turns it into a readable name such as com.dortefen.kenya:id/tvRevenue for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
