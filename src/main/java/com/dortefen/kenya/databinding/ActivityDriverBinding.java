/*
 * Binds the driver screen's sixteen views. inflate, with or without a parent, inflates
 * R.layout.activity_driver and passes the root to bind. bind fetches the views one id at a time,
 * stops at the first one that is absent and throws with its resource name. Only after all sixteen
 * are found does it cast the root to LinearLayout and build the binding, whose fields callers then
 * use directly, with the root reached through getRoot.
 */
package com.dortefen.kenya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.dortefen.kenya.R;

/**
 * Holds the views of activity_driver (the driver's screen). Each field is assigned once in the
 * constructor and is non-null once bind has returned.
 */
public final class ActivityDriverBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind's cast makes LinearLayout the only root type this binding accepts.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnRefresh;

  /**
   * Required like every other field: a layout without an SOS button makes bind throw rather than
   * leave this field null.
   */
  @NonNull
  public final MaterialButton btnSOS;

  @NonNull
  public final MaterialButton btnStartPrivate;

  @NonNull
  public final MaterialButton btnStartPublic;

  @NonNull
  public final MaterialButton btnStopTrip;

  /**
   * cardIdle and cardLive are both looked up and held at once, so the layout must contain both
   * cards whatever state the screen is in.
   */
  @NonNull
  public final CardView cardIdle;

  @NonNull
  public final CardView cardLive;

  @NonNull
  public final RecyclerView rvStudents;

  @NonNull
  public final RecyclerView rvTrips;

  @NonNull
  public final TextView tvBusPlate;

  @NonNull
  public final TextView tvDriverName;

  /**
   * LocationTrackingService calls AppState.onLocationUpdate from fixes delivered on the main
   * looper, so a callback that writes into tvLocation or tvPathPoints runs on the UI thread.
   */
  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvMode;

  @NonNull
  public final TextView tvPathPoints;

  @NonNull
  public final TextView tvStudentCount;

  /**
   * Only bind calls this, so the seventeen arguments always arrive non-null and in the same order
   * as the fields.
   */
  private ActivityDriverBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnLogout,
      @NonNull MaterialButton btnRefresh, @NonNull MaterialButton btnSOS,
      @NonNull MaterialButton btnStartPrivate, @NonNull MaterialButton btnStartPublic,
      @NonNull MaterialButton btnStopTrip, @NonNull CardView cardIdle, @NonNull CardView cardLive,
      @NonNull RecyclerView rvStudents, @NonNull RecyclerView rvTrips, @NonNull TextView tvBusPlate,
      @NonNull TextView tvDriverName, @NonNull TextView tvLocation, @NonNull TextView tvMode,
      @NonNull TextView tvPathPoints, @NonNull TextView tvStudentCount) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.btnRefresh = btnRefresh;
    this.btnSOS = btnSOS;
    this.btnStartPrivate = btnStartPrivate;
    this.btnStartPublic = btnStartPublic;
    this.btnStopTrip = btnStopTrip;
    this.cardIdle = cardIdle;
    this.cardLive = cardLive;
    this.rvStudents = rvStudents;
    this.rvTrips = rvTrips;
    this.tvBusPlate = tvBusPlate;
    this.tvDriverName = tvDriverName;
    this.tvLocation = tvLocation;
    this.tvMode = tvMode;
    this.tvPathPoints = tvPathPoints;
    this.tvStudentCount = tvStudentCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDriverBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating detached: no parent, and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDriverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is hard-coded to false so that inflate returns the layout's own root, which bind
    // needs; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_driver, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true; otherwise addView is called on
      // null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDriverBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id and report it below.
    int id;
    // The labelled block lets any failed lookup jump straight to the throw below, while full
    // success returns from inside it. The throw is therefore reached only with id set to a missing
    // view.
    missingId: {
      // Order matters only for the error: the first absent view in this sequence, starting with
      // btnLogout, is the one named.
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

      id = R.id.btnSOS;
      MaterialButton btnSOS = ViewBindings.findChildViewById(rootView, id);
      if (btnSOS == null) {
        break missingId;
      }

      id = R.id.btnStartPrivate;
      MaterialButton btnStartPrivate = ViewBindings.findChildViewById(rootView, id);
      if (btnStartPrivate == null) {
        break missingId;
      }

      id = R.id.btnStartPublic;
      MaterialButton btnStartPublic = ViewBindings.findChildViewById(rootView, id);
      if (btnStartPublic == null) {
        break missingId;
      }

      id = R.id.btnStopTrip;
      MaterialButton btnStopTrip = ViewBindings.findChildViewById(rootView, id);
      if (btnStopTrip == null) {
        break missingId;
      }

      // findChildViewById is generic, so a view that has this id but is not a CardView fails with
      // a ClassCastException at this assignment instead of being reported as missing.
      id = R.id.cardIdle;
      CardView cardIdle = ViewBindings.findChildViewById(rootView, id);
      if (cardIdle == null) {
        break missingId;
      }

      id = R.id.cardLive;
      CardView cardLive = ViewBindings.findChildViewById(rootView, id);
      if (cardLive == null) {
        break missingId;
      }

      id = R.id.rvStudents;
      RecyclerView rvStudents = ViewBindings.findChildViewById(rootView, id);
      if (rvStudents == null) {
        break missingId;
      }

      id = R.id.rvTrips;
      RecyclerView rvTrips = ViewBindings.findChildViewById(rootView, id);
      if (rvTrips == null) {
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

      id = R.id.tvLocation;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tvMode;
      TextView tvMode = ViewBindings.findChildViewById(rootView, id);
      if (tvMode == null) {
        break missingId;
      }

      id = R.id.tvPathPoints;
      TextView tvPathPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPathPoints == null) {
        break missingId;
      }

      id = R.id.tvStudentCount;
      TextView tvStudentCount = ViewBindings.findChildViewById(rootView, id);
      if (tvStudentCount == null) {
        break missingId;
      }

      // All sixteen views were found; rootView is cast only now.
      return new ActivityDriverBinding((LinearLayout) rootView, btnLogout, btnRefresh, btnSOS,
          btnStartPrivate, btnStartPublic, btnStopTrip, cardIdle, cardLive, rvStudents, rvTrips,
          tvBusPlate, tvDriverName, tvLocation, tvMode, tvPathPoints, tvStudentCount);
    }
    // Builds the message from the resource name of the id that failed, for example
    // com.dortefen.kenya:id/cardLive when the live card is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view fails here, at bind time, instead of surfacing later as a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
