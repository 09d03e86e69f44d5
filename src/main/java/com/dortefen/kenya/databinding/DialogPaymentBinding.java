/*
 * Binds dialog_payment, whose one required child is the etTxCode text input field. Inflating or
 * binding an existing root ends in bind, which finds that field by id and throws if it is absent,
 * so a returned binding always has it.
 */
package com.dortefen.kenya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.dortefen.kenya.R;

/**
 * ViewBinding for dialog_payment.xml.
 */
public final class DialogPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etTxCode;

  private DialogPaymentBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etTxCode) {
    this.rootView = rootView;
    this.etTxCode = etTxCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given and nothing is attached; the caller decides where getRoot() goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent takes effect only through addView below, so root is the inflated layout's own
    // root view. A true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPaymentBinding bind(@NonNull View rootView) {
    // On a missing view, leave the block with its id and report it below.
    int id;
    missingId: {
      id = R.id.etTxCode;
      TextInputEditText etTxCode = ViewBindings.findChildViewById(rootView, id);
      if (etTxCode == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout for this cast. A view under etTxCode that is not a
      // TextInputEditText fails earlier, on the lookup's assignment.
      return new DialogPaymentBinding((LinearLayout) rootView, etTxCode);
    }
    // The message reads, for example, "Missing required view with ID:
    // com.dortefen.kenya:id/etTxCode".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
