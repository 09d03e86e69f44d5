/*
 * Binds the permission onboarding layout. Inflation and direct binding both lead to bind, which
 * finds the action button, the two step dots and the step text views by id, then hands them to the
 * private constructor. The lookups stop at the first absent id and throw, so any binding returned
 * has every field set. Its root is the view that bind received, cast to LinearLayout.
 */
package com.dortefen.kenya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.dortefen.kenya.R;

public final class ActivityPermissionOnboardingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAction;

  /**
   * Typed as plain View, so whatever view class the layout uses under this id is accepted. Only
   * the button and text fields can fail on a type mismatch.
   */
  @NonNull
  public final View dotStep1;

  @NonNull
  public final View dotStep2;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvStepDesc;

  @NonNull
  public final TextView tvStepIcon;

  @NonNull
  public final TextView tvStepIndicator;

  @NonNull
  public final TextView tvStepTitle;

  private ActivityPermissionOnboardingBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAction, @NonNull View dotStep1, @NonNull View dotStep2,
      @NonNull TextView tvHint, @NonNull TextView tvStepDesc, @NonNull TextView tvStepIcon,
      @NonNull TextView tvStepIndicator, @NonNull TextView tvStepTitle) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.dotStep1 = dotStep1;
    this.dotStep2 = dotStep2;
    this.tvHint = tvHint;
    this.tvStepDesc = tvStepDesc;
    this.tvStepIcon = tvStepIcon;
    this.tvStepIndicator = tvStepIndicator;
    this.tvStepTitle = tvStepTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing. Layout parameters on the root element then
    // have no parent to be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView so that inflate returns the inflated root, not parent. A true
    // attachToParent needs a non-null parent for that addView call.
    View root = inflater.inflate(R.layout.activity_permission_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionOnboardingBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id and report it below.
    int id;
    // Ids are tried in the order the fields are declared. When several views are absent, the
    // earliest of them in that order is the one reported.
    missingId: {
      id = R.id.btnAction;
      MaterialButton btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.dotStep1;
      View dotStep1 = ViewBindings.findChildViewById(rootView, id);
      if (dotStep1 == null) {
        break missingId;
      }

      id = R.id.dotStep2;
      View dotStep2 = ViewBindings.findChildViewById(rootView, id);
      if (dotStep2 == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvStepDesc;
      TextView tvStepDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvStepDesc == null) {
        break missingId;
      }

      id = R.id.tvStepIcon;
      TextView tvStepIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvStepIcon == null) {
        break missingId;
      }

      id = R.id.tvStepIndicator;
      TextView tvStepIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvStepIndicator == null) {
        break missingId;
      }

      id = R.id.tvStepTitle;
      TextView tvStepTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvStepTitle == null) {
        break missingId;
      }

      // The cast needs the root itself to be a LinearLayout. Any other root type fails here with
      // ClassCastException, after every child was already found.
      return new ActivityPermissionOnboardingBinding((LinearLayout) rootView, btnAction, dotStep1,
          dotStep2, tvHint, tvStepDesc, tvStepIcon, tvStepIndicator, tvStepTitle);
    }
    // For example, a layout lacking the button yields "Missing required view with ID:
    // com.dortefen.kenya:id/btnAction".
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is created on this path; the caller gets only the exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
