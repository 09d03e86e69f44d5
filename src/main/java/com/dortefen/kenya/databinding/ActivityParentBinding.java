/*
 * Binds the activity_parent layout to typed fields. It inflates the layout, or takes an already
 * inflated root, finds each required child by id, and keeps each one in a public final field so
 * callers use the views without their own lookups. Both inflate methods end in bind, which is the
 * only caller of the private constructor. bind tries the ids in a fixed order and throws at the
 * first one that is absent, so a binding is never returned partly filled. The root must be a
 * LinearLayout because bind casts it.
 */
package com.dortefen.kenya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.dortefen.kenya.R;

/**
 * Only bind creates instances, so every view field of a binding is non-null and was found under
 * the root that getRoot returns.
 */
public final class ActivityParentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnRefresh;

  /**
   * All three CardViews are required at once. This class only finds them and changes none of their
   * properties, visibility included.
   */
  @NonNull
  public final CardView cardIdle;

  @NonNull
  public final CardView cardLive;

  @NonNull
  public final CardView cardStale;

  @NonNull
  public final TextView tvAdmission;

  @NonNull
  public final TextView tvBusPlate;

  @NonNull
  public final TextView tvDriverName;

  @NonNull
  public final TextView tvDriverPhone;

  @NonNull
  public final TextView tvGrade;

  @NonNull
  public final TextView tvLastUpdated;

  @NonNull
  public final TextView tvLiveCoords;

  @NonNull
  public final TextView tvParentName;

  @NonNull
  public final TextView tvPathPoints;

  @NonNull
  public final TextView tvSchoolName;

  @NonNull
  public final TextView tvStaleCoords;

  @NonNull
  public final TextView tvStudentName;

  @NonNull
  public final TextView tvTripMode;

  /**
   * bind looks this view up last, so it is reported missing only once every view before it has
   * been found.
   */
  @NonNull
  public final WebView webMap;

  private ActivityParentBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnRefresh, @NonNull CardView cardIdle, @NonNull CardView cardLive,
      @NonNull CardView cardStale, @NonNull TextView tvAdmission, @NonNull TextView tvBusPlate,
      @NonNull TextView tvDriverName, @NonNull TextView tvDriverPhone, @NonNull TextView tvGrade,
      @NonNull TextView tvLastUpdated, @NonNull TextView tvLiveCoords,
      @NonNull TextView tvParentName, @NonNull TextView tvPathPoints,
      @NonNull TextView tvSchoolName, @NonNull TextView tvStaleCoords,
      @NonNull TextView tvStudentName, @NonNull TextView tvTripMode, @NonNull WebView webMap) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.btnRefresh = btnRefresh;
    this.cardIdle = cardIdle;
    this.cardLive = cardLive;
    this.cardStale = cardStale;
    this.tvAdmission = tvAdmission;
    this.tvBusPlate = tvBusPlate;
    this.tvDriverName = tvDriverName;
    this.tvDriverPhone = tvDriverPhone;
    this.tvGrade = tvGrade;
    this.tvLastUpdated = tvLastUpdated;
    this.tvLiveCoords = tvLiveCoords;
    this.tvParentName = tvParentName;
    this.tvPathPoints = tvPathPoints;
    this.tvSchoolName = tvSchoolName;
    this.tvStaleCoords = tvStaleCoords;
    this.tvStudentName = tvStudentName;
    this.tvTripMode = tvTripMode;
    this.webMap = webMap;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to resolve the root's layout_width and layout_height
   * against, and the root is attached nowhere. The caller places getRoot() itself.
   */
  @NonNull
  public static ActivityParentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, because addView is then called on it
   * directly.
   */
  @NonNull
  public static ActivityParentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater still uses parent for the root's layout parameters but
    // returns the inflated root rather than parent. bind needs that root, and attaching happens
    // only through the addView below.
    View root = inflater.inflate(R.layout.activity_parent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds the binding only when every lookup succeeds. A root that is not a LinearLayout fails
   * with ClassCastException at the constructor call instead of giving the missing-view error.
   */
  @NonNull
  public static ActivityParentBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id and report it below.
    int id;
    // id always holds the id of the lookup just tried, so on leaving the block it names the view
    // that failed.
    missingId: {
      id = R.id.btnLogout;
      // findChildViewById has a generic return type, so a view that exists under this id but is
      // not a MaterialButton fails with ClassCastException on this assignment rather than being
      // reported as missing.
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.cardIdle;
      CardView cardIdle = ViewBindings.findChildViewById(rootView, id);
      if (cardIdle == null) {
        break missingId;
      }

      id = R.id.cardLive;
      CardView cardLive = ViewBindings.findChildViewById(rootView, id);
      // For example, if cardLive is absent, the three views already found are dropped and id stays
      // R.id.cardLive. The message then names cardLive even when cardStale or later views are
      // missing too.
      if (cardLive == null) {
        break missingId;
      }

      id = R.id.cardStale;
      CardView cardStale = ViewBindings.findChildViewById(rootView, id);
      if (cardStale == null) {
        break missingId;
      }

      id = R.id.tvAdmission;
      TextView tvAdmission = ViewBindings.findChildViewById(rootView, id);
      if (tvAdmission == null) {
        break missingId;
      }

      id = R.id.tvBusPlate;
      TextView tvBusPlate = ViewBindings.findChildViewById(rootView, id);
      if (tvBusPlate == null) {
        break missingId;
      }

      id = R.id.tvDriverName;
      TextView tvDriverName = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverName == null) {
        break missingId;
      }

      id = R.id.tvDriverPhone;
      TextView tvDriverPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverPhone == null) {
        break missingId;
      }

      id = R.id.tvGrade;
      TextView tvGrade = ViewBindings.findChildViewById(rootView, id);
      if (tvGrade == null) {
        break missingId;
      }

      id = R.id.tvLastUpdated;
      TextView tvLastUpdated = ViewBindings.findChildViewById(rootView, id);
      if (tvLastUpdated == null) {
        break missingId;
      }

      id = R.id.tvLiveCoords;
      TextView tvLiveCoords = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveCoords == null) {
        break missingId;
      }

      id = R.id.tvParentName;
      TextView tvParentName = ViewBindings.findChildViewById(rootView, id);
      if (tvParentName == null) {
        break missingId;
      }

      id = R.id.tvPathPoints;
      TextView tvPathPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPathPoints == null) {
        break missingId;
      }

      id = R.id.tvSchoolName;
      TextView tvSchoolName = ViewBindings.findChildViewById(rootView, id);
      if (tvSchoolName == null) {
        break missingId;
      }

      id = R.id.tvStaleCoords;
      TextView tvStaleCoords = ViewBindings.findChildViewById(rootView, id);
      if (tvStaleCoords == null) {
        break missingId;
      }

      id = R.id.tvStudentName;
      TextView tvStudentName = ViewBindings.findChildViewById(rootView, id);
      if (tvStudentName == null) {
        break missingId;
      }

      id = R.id.tvTripMode;
      TextView tvTripMode = ViewBindings.findChildViewById(rootView, id);
      if (tvTripMode == null) {
        break missingId;
      }

      id = R.id.webMap;
      WebView webMap = ViewBindings.findChildViewById(rootView, id);
      if (webMap == null) {
        break missingId;
      }

      return new ActivityParentBinding((LinearLayout) rootView, btnLogout, btnRefresh, cardIdle,
          cardLive, cardStale, tvAdmission, tvBusPlate, tvDriverName, tvDriverPhone, tvGrade,
          tvLastUpdated, tvLiveCoords, tvParentName, tvPathPoints, tvSchoolName, tvStaleCoords,
          tvStudentName, tvTripMode, webMap);
    }
    // The message carries the id's full resource name, for example "Missing required view with ID:
    // com.dortefen.kenya:id/btnLogout".
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException rather than a resource error, and no binding
    // object is made.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
