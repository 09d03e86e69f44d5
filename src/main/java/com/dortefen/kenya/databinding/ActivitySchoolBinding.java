/*
 * Binds the activity_school layout. Both inflate methods inflate it and pass the root to bind,
 * which finds every required child by id and hands them all to the private constructor in one
 * call. The fields mix button, card, scroll, list, tab and text views, each kept with its exact
 * type so callers need no casts. bind throws at the first absent id, so a returned binding never
 * holds a null field. The root must be a LinearLayout to pass bind's cast.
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
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.dortefen.kenya.R;

/**
 * Every field is final and set once, so a binding keeps referring to the views that were present
 * when bind ran.
 */
public final class ActivitySchoolBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCopyReferral;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final MaterialButton btnSubmitPayment;

  @NonNull
  public final CardView cardReferral;

  /**
   * The ScrollView, RecyclerView and TabLayout are required together. The binding only holds them
   * and decides nothing about which one is shown or what it contains.
   */
  @NonNull
  public final ScrollView layoutOverview;

  @NonNull
  public final RecyclerView rvContent;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView tvExpiry;

  @NonNull
  public final TextView tvPayAmount;

  @NonNull
  public final TextView tvReferralCode;

  @NonNull
  public final TextView tvReferralCount;

  @NonNull
  public final TextView tvSchoolId;

  @NonNull
  public final TextView tvSchoolName;

  @NonNull
  public final TextView tvStatBuses;

  @NonNull
  public final TextView tvStatDrivers;

  @NonNull
  public final TextView tvStatLive;

  @NonNull
  public final TextView tvStatStudents;

  @NonNull
  public final TextView tvStatusBadge;

  @NonNull
  public final TextView tvTillNumber;

  private ActivitySchoolBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCopyReferral, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnRefresh, @NonNull MaterialButton btnSubmitPayment,
      @NonNull CardView cardReferral, @NonNull ScrollView layoutOverview,
      @NonNull RecyclerView rvContent, @NonNull TabLayout tabLayout, @NonNull TextView tvExpiry,
      @NonNull TextView tvPayAmount, @NonNull TextView tvReferralCode,
      @NonNull TextView tvReferralCount, @NonNull TextView tvSchoolId,
      @NonNull TextView tvSchoolName, @NonNull TextView tvStatBuses,
      @NonNull TextView tvStatDrivers, @NonNull TextView tvStatLive, @NonNull TextView tvStatStudents,
      @NonNull TextView tvStatusBadge, @NonNull TextView tvTillNumber) {
    this.rootView = rootView;
    this.btnCopyReferral = btnCopyReferral;
    this.btnLogout = btnLogout;
    this.btnRefresh = btnRefresh;
    this.btnSubmitPayment = btnSubmitPayment;
    this.cardReferral = cardReferral;
    this.layoutOverview = layoutOverview;
    this.rvContent = rvContent;
    this.tabLayout = tabLayout;
    this.tvExpiry = tvExpiry;
    this.tvPayAmount = tvPayAmount;
    this.tvReferralCode = tvReferralCode;
    this.tvReferralCount = tvReferralCount;
    this.tvSchoolId = tvSchoolId;
    this.tvSchoolName = tvSchoolName;
    this.tvStatBuses = tvStatBuses;
    this.tvStatDrivers = tvStatDrivers;
    this.tvStatLive = tvStatLive;
    this.tvStatStudents = tvStatStudents;
    this.tvStatusBadge = tvStatusBadge;
    this.tvTillNumber = tvTillNumber;
  }

  /**
   * Returns the stored root typed as LinearLayout, narrowing ViewBinding's View return type, so
   * callers can use it without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySchoolBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent, so nothing is attached and the root gets no parent layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySchoolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only to build layout parameters. Passing false keeps it from
    // attaching, so root is the inflated layout's own root view, which bind then casts to
    // LinearLayout. A true attachToParent needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_school, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySchoolBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id and report it below.
    int id;
    // id is reassigned before each lookup, so at the break it is the id of the view that was not
    // found.
    missingId: {
      id = R.id.btnCopyReferral;
      // The generic result is cast to MaterialButton on this assignment. A view found under this
      // id but of another class therefore fails with ClassCastException and is not reported as
      // missing.
      MaterialButton btnCopyReferral = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyReferral == null) {
        break missingId;
      }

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

      id = R.id.btnSubmitPayment;
      MaterialButton btnSubmitPayment = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitPayment == null) {
        break missingId;
      }

      id = R.id.cardReferral;
      CardView cardReferral = ViewBindings.findChildViewById(rootView, id);
      if (cardReferral == null) {
        break missingId;
      }

      id = R.id.layoutOverview;
      // The view found here must be a ScrollView or a subclass of it; any other view class under
      // this id fails on the assignment's cast.
      ScrollView layoutOverview = ViewBindings.findChildViewById(rootView, id);
      if (layoutOverview == null) {
        break missingId;
      }

      id = R.id.rvContent;
      RecyclerView rvContent = ViewBindings.findChildViewById(rootView, id);
      // For example, if rvContent and tvExpiry are both missing, the block leaves here with id
      // equal to R.id.rvContent, and the six views found so far are discarded.
      if (rvContent == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tvExpiry;
      TextView tvExpiry = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiry == null) {
        break missingId;
      }

      id = R.id.tvPayAmount;
      TextView tvPayAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvPayAmount == null) {
        break missingId;
      }

      id = R.id.tvReferralCode;
      TextView tvReferralCode = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralCode == null) {
        break missingId;
      }

      id = R.id.tvReferralCount;
      TextView tvReferralCount = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralCount == null) {
        break missingId;
      }

      id = R.id.tvSchoolId;
      TextView tvSchoolId = ViewBindings.findChildViewById(rootView, id);
      if (tvSchoolId == null) {
        break missingId;
      }

      id = R.id.tvSchoolName;
      TextView tvSchoolName = ViewBindings.findChildViewById(rootView, id);
      if (tvSchoolName == null) {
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

      id = R.id.tvStatLive;
      TextView tvStatLive = ViewBindings.findChildViewById(rootView, id);
      if (tvStatLive == null) {
        break missingId;
      }

      id = R.id.tvStatStudents;
      TextView tvStatStudents = ViewBindings.findChildViewById(rootView, id);
      if (tvStatStudents == null) {
        break missingId;
      }

      id = R.id.tvStatusBadge;
      TextView tvStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusBadge == null) {
        break missingId;
      }

      id = R.id.tvTillNumber;
      // tvTillNumber is looked up last, so it is checked only after every other required view is
      // present.
      TextView tvTillNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvTillNumber == null) {
        break missingId;
      }

      // Argument order must follow the constructor signature. Swapping two views of the same type,
      // such as two TextViews, would still compile but bind each field to the wrong view.
      return new ActivitySchoolBinding((LinearLayout) rootView, btnCopyReferral, btnLogout,
          btnRefresh, btnSubmitPayment, cardReferral, layoutOverview, rvContent, tabLayout,
          tvExpiry, tvPayAmount, tvReferralCode, tvReferralCount, tvSchoolId, tvSchoolName,
          tvStatBuses, tvStatDrivers, tvStatLive, tvStatStudents, tvStatusBadge, tvTillNumber);
    }
    // With several views missing, only the first in lookup order appears, for example "Missing
    // required view with ID: com.dortefen.kenya:id/btnCopyReferral".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing NullPointerException means a failed bind reaches the caller like any null access,
    // and no partial binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
