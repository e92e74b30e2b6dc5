/*
 * Binds the panel_pin layout, a LinearLayout root, to twelve Button fields named k0 through k9,
 * kBack and kCancel, and three TextView fields: pinDots, pinMessage and pinStatus. Either inflate
 * overload builds the tree without attaching it, optionally adds it to the parent, and hands the
 * root to bind. bind checks all fifteen ids in declaration order and constructs the binding only
 * if each one is present, so every public field is non-null for the life of the instance.
 */
package eu.lanlevik.monolith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.lanlevik.monolith.R;

public final class PanelPinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button k0;

  @NonNull
  public final Button k1;

  @NonNull
  public final Button k2;

  @NonNull
  public final Button k3;

  @NonNull
  public final Button k4;

  @NonNull
  public final Button k5;

  @NonNull
  public final Button k6;

  @NonNull
  public final Button k7;

  @NonNull
  public final Button k8;

  @NonNull
  public final Button k9;

  @NonNull
  public final Button kBack;

  @NonNull
  public final Button kCancel;

  @NonNull
  public final TextView pinDots;

  @NonNull
  public final TextView pinMessage;

  @NonNull
  public final TextView pinStatus;

  /**
   * Private so that instances come only from bind. The fifteen view parameters follow the same
   * order as the lookups and fields.
   */
  private PanelPinBinding(@NonNull LinearLayout rootView, @NonNull Button k0, @NonNull Button k1,
      @NonNull Button k2, @NonNull Button k3, @NonNull Button k4, @NonNull Button k5,
      @NonNull Button k6, @NonNull Button k7, @NonNull Button k8, @NonNull Button k9,
      @NonNull Button kBack, @NonNull Button kCancel, @NonNull TextView pinDots,
      @NonNull TextView pinMessage, @NonNull TextView pinStatus) {
    this.rootView = rootView;
    this.k0 = k0;
    this.k1 = k1;
    this.k2 = k2;
    this.k3 = k3;
    this.k4 = k4;
    this.k5 = k5;
    this.k6 = k6;
    this.k7 = k7;
    this.k8 = k8;
    this.k9 = k9;
    this.kBack = kBack;
    this.kCancel = kCancel;
    this.pinDots = pinDots;
    this.pinMessage = pinMessage;
    this.pinStatus = pinStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelPinBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attachToParent false, the only combination that works without a
    // container. The root then gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value as the inflated LinearLayout; attaching through LayoutInflater
    // would return the parent and break the cast in bind.
    View root = inflater.inflate(R.layout.panel_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelPinBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block serves as a shared failure exit: any null lookup breaks to the code after
    // it, and id, assigned just before that lookup, tells which view was missing. For a layout
    // lacking only kBack, k0 to k9 succeed, the break happens at kBack, and kCancel and the text
    // views are not searched.
    missingId: {
      id = R.id.k0;
      Button k0 = ViewBindings.findChildViewById(rootView, id);
      if (k0 == null) {
        break missingId;
      }

      id = R.id.k1;
      Button k1 = ViewBindings.findChildViewById(rootView, id);
      if (k1 == null) {
        break missingId;
      }

      id = R.id.k2;
      Button k2 = ViewBindings.findChildViewById(rootView, id);
      if (k2 == null) {
        break missingId;
      }

      id = R.id.k3;
      Button k3 = ViewBindings.findChildViewById(rootView, id);
      if (k3 == null) {
        break missingId;
      }

      id = R.id.k4;
      Button k4 = ViewBindings.findChildViewById(rootView, id);
      if (k4 == null) {
        break missingId;
      }

      id = R.id.k5;
      Button k5 = ViewBindings.findChildViewById(rootView, id);
      if (k5 == null) {
        break missingId;
      }

      id = R.id.k6;
      Button k6 = ViewBindings.findChildViewById(rootView, id);
      if (k6 == null) {
        break missingId;
      }

      id = R.id.k7;
      Button k7 = ViewBindings.findChildViewById(rootView, id);
      if (k7 == null) {
        break missingId;
      }

      id = R.id.k8;
      Button k8 = ViewBindings.findChildViewById(rootView, id);
      if (k8 == null) {
        break missingId;
      }

      id = R.id.k9;
      Button k9 = ViewBindings.findChildViewById(rootView, id);
      if (k9 == null) {
        break missingId;
      }

      id = R.id.kBack;
      Button kBack = ViewBindings.findChildViewById(rootView, id);
      if (kBack == null) {
        break missingId;
      }

      id = R.id.kCancel;
      Button kCancel = ViewBindings.findChildViewById(rootView, id);
      if (kCancel == null) {
        break missingId;
      }

      id = R.id.pinDots;
      TextView pinDots = ViewBindings.findChildViewById(rootView, id);
      if (pinDots == null) {
        break missingId;
      }

      id = R.id.pinMessage;
      TextView pinMessage = ViewBindings.findChildViewById(rootView, id);
      if (pinMessage == null) {
        break missingId;
      }

      id = R.id.pinStatus;
      TextView pinStatus = ViewBindings.findChildViewById(rootView, id);
      if (pinStatus == null) {
        break missingId;
      }

      // The cast of rootView happens last, so a layout whose root is not a LinearLayout fails with
      // ClassCastException only after all fifteen children were found.
      return new PanelPinBinding((LinearLayout) rootView, k0, k1, k2, k3, k4, k5, k6, k7, k8, k9,
          kBack, kCancel, pinDots, pinMessage, pinStatus);
    }
    // Resolving the id to its resource name keeps the message readable; in the case above, it ends
    // in id/kBack.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
