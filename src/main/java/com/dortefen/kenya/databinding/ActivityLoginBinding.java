/*
 * Binds the login screen's thirteen views. Both inflate overloads inflate R.layout.activity_login
 * and delegate to bind. bind looks up each id in turn and throws with the name of the first one
 * that is absent. Otherwise it casts the root to LinearLayout and returns a binding whose fields
 * point at the views it found.
 */
package com.dortefen.kenya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dortefen.kenya.R;

/**
 * Holds the views of activity_login (the login screen). Each field is assigned once in the
 * constructor and is non-null once bind has returned.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Exposed through getRoot; a root that is not a LinearLayout makes bind fail at its final cast.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnLogin and the four role buttons are all required, so a layout without one of the roles
   * cannot be bound.
   */
  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnRoleAdmin;

  @NonNull
  public final MaterialButton btnRoleDriver;

  @NonNull
  public final MaterialButton btnRoleParent;

  @NonNull
  public final MaterialButton btnRoleSchool;

  /**
   * etExtra and its TextInputLayout tilExtra are separate lookups, so the layout must keep both
   * ids.
   */
  @NonNull
  public final TextInputEditText etExtra;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etUsername;

  /**
   * The ProgressBar is required like the inputs; this class never changes its visibility.
   */
  @NonNull
  public final ProgressBar progressBar;

  /**
   * Only tilExtra and tilUsername are held as TextInputLayouts; the password field is reached
   * through its edit text alone.
   */
  @NonNull
  public final TextInputLayout tilExtra;

  @NonNull
  public final TextInputLayout tilUsername;

  @NonNull
  public final TextView tvForgotPassword;

  @NonNull
  public final TextView tvLogo;

  /**
   * Private: every instance comes from bind, after all thirteen lookups succeeded.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnRoleAdmin, @NonNull MaterialButton btnRoleDriver,
      @NonNull MaterialButton btnRoleParent, @NonNull MaterialButton btnRoleSchool,
      @NonNull TextInputEditText etExtra, @NonNull TextInputEditText etPassword,
      @NonNull TextInputEditText etUsername, @NonNull ProgressBar progressBar,
      @NonNull TextInputLayout tilExtra, @NonNull TextInputLayout tilUsername,
      @NonNull TextView tvForgotPassword, @NonNull TextView tvLogo) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnRoleAdmin = btnRoleAdmin;
    this.btnRoleDriver = btnRoleDriver;
    this.btnRoleParent = btnRoleParent;
    this.btnRoleSchool = btnRoleSchool;
    this.etExtra = etExtra;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.progressBar = progressBar;
    this.tilExtra = tilExtra;
    this.tilUsername = tilUsername;
    this.tvForgotPassword = tvForgotPassword;
    this.tvLogo = tvLogo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached, with no parent whose layout params could apply to the root.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate's return value as the layout root. With true it would return the
    // parent, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // parent must be non-null when this is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes a root already inflated from activity_login; the lookups below run in field order, and
   * the first absent id ends them.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id and report it below.
    int id;
    missingId: {
      // id is updated before every lookup so that, on a break, it names the view just missed.
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnRoleAdmin;
      MaterialButton btnRoleAdmin = ViewBindings.findChildViewById(rootView, id);
      if (btnRoleAdmin == null) {
        break missingId;
      }

      id = R.id.btnRoleDriver;
      MaterialButton btnRoleDriver = ViewBindings.findChildViewById(rootView, id);
      if (btnRoleDriver == null) {
        break missingId;
      }

      id = R.id.btnRoleParent;
      MaterialButton btnRoleParent = ViewBindings.findChildViewById(rootView, id);
      if (btnRoleParent == null) {
        break missingId;
      }

      id = R.id.btnRoleSchool;
      MaterialButton btnRoleSchool = ViewBindings.findChildViewById(rootView, id);
      if (btnRoleSchool == null) {
        break missingId;
      }

      id = R.id.etExtra;
      TextInputEditText etExtra = ViewBindings.findChildViewById(rootView, id);
      if (etExtra == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etUsername;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      // A view that has this id but is not a ProgressBar fails with a ClassCastException at this
      // assignment rather than being reported as missing.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tilExtra;
      TextInputLayout tilExtra = ViewBindings.findChildViewById(rootView, id);
      if (tilExtra == null) {
        break missingId;
      }

      id = R.id.tilUsername;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      id = R.id.tvForgotPassword;
      TextView tvForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvForgotPassword == null) {
        break missingId;
      }

      id = R.id.tvLogo;
      TextView tvLogo = ViewBindings.findChildViewById(rootView, id);
      if (tvLogo == null) {
        break missingId;
      }

      // Reached only after all thirteen views are found; the LinearLayout cast is the last check.
      return new ActivityLoginBinding((LinearLayout) rootView, btnLogin, btnRoleAdmin,
          btnRoleDriver, btnRoleParent, btnRoleSchool, etExtra, etPassword, etUsername, progressBar,
          tilExtra, tilUsername, tvForgotPassword, tvLogo);
    }
    // getResourceName gives the qualified name, for example com.dortefen.kenya:id/etPassword, so
    // the message points at the layout entry that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
