/*
 * Binds the panel_menu layout to a ScrollView root plus eleven Button and five TextView fields,
 * all final and non-null. Data flows one way: inflate produces the view tree, and bind resolves
 * each id under that tree in a fixed alphabetical order. Only when all sixteen views are found
 * does the private constructor store them. Instances hold no state beyond these references, and
 * getRoot returns the ScrollView to add to a window or container.
 */
package eu.lanlevik.monolith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.lanlevik.monolith.R;

public final class PanelMenuBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, which narrows the ViewBinding return type to
   * ScrollView so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView appStatus;

  @NonNull
  public final Button btnCharge;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnHome;

  @NonNull
  public final Button btnMaps;

  @NonNull
  public final Button btnPeek;

  @NonNull
  public final Button btnQuit;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final Button btnStopTour;

  @NonNull
  public final Button btnSync;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final TextView labWarning;

  @NonNull
  public final TextView screenStatus;

  @NonNull
  public final TextView syncStatus;

  @NonNull
  public final TextView tourStatus;

  /**
   * Only bind calls this, after every argument has been checked non-null. The parameter order must
   * match the argument list at the end of bind.
   */
  private PanelMenuBinding(@NonNull ScrollView rootView, @NonNull TextView appStatus,
      @NonNull Button btnCharge, @NonNull Button btnClose, @NonNull Button btnHome,
      @NonNull Button btnMaps, @NonNull Button btnPeek, @NonNull Button btnQuit,
      @NonNull Button btnSettings, @NonNull Button btnStart, @NonNull Button btnStopTour,
      @NonNull Button btnSync, @NonNull Button btnUpdate, @NonNull TextView labWarning,
      @NonNull TextView screenStatus, @NonNull TextView syncStatus, @NonNull TextView tourStatus) {
    this.rootView = rootView;
    this.appStatus = appStatus;
    this.btnCharge = btnCharge;
    this.btnClose = btnClose;
    this.btnHome = btnHome;
    this.btnMaps = btnMaps;
    this.btnPeek = btnPeek;
    this.btnQuit = btnQuit;
    this.btnSettings = btnSettings;
    this.btnStart = btnStart;
    this.btnStopTour = btnStopTour;
    this.btnSync = btnSync;
    this.btnUpdate = btnUpdate;
    this.labWarning = labWarning;
    this.screenStatus = screenStatus;
    this.syncStatus = syncStatus;
    this.tourStatus = tourStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and adds the view afterwards, because LayoutInflater
    // returns the parent rather than the inflated root when it attaches itself, and bind must
    // receive the ScrollView root.
    View root = inflater.inflate(R.layout.panel_menu, parent, false);
    if (attachToParent) {
      // Reached only with attachToParent true, which needs a non-null parent. The one-argument
      // overload passes null with false and never gets here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelMenuBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes id first and then looks the view up; a null result breaks out of the
    // labeled block with id still naming that view. With btnMaps absent, for example, appStatus
    // through btnHome pass, the break fires at btnMaps, and the later views are never searched.
    missingId: {
      id = R.id.appStatus;
      TextView appStatus = ViewBindings.findChildViewById(rootView, id);
      if (appStatus == null) {
        break missingId;
      }

      id = R.id.btnCharge;
      Button btnCharge = ViewBindings.findChildViewById(rootView, id);
      if (btnCharge == null) {
        break missingId;
      }

      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnHome;
      Button btnHome = ViewBindings.findChildViewById(rootView, id);
      if (btnHome == null) {
        break missingId;
      }

      id = R.id.btnMaps;
      Button btnMaps = ViewBindings.findChildViewById(rootView, id);
      if (btnMaps == null) {
        break missingId;
      }

      id = R.id.btnPeek;
      Button btnPeek = ViewBindings.findChildViewById(rootView, id);
      if (btnPeek == null) {
        break missingId;
      }

      id = R.id.btnQuit;
      Button btnQuit = ViewBindings.findChildViewById(rootView, id);
      if (btnQuit == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStopTour;
      Button btnStopTour = ViewBindings.findChildViewById(rootView, id);
      if (btnStopTour == null) {
        break missingId;
      }

      id = R.id.btnSync;
      Button btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.labWarning;
      TextView labWarning = ViewBindings.findChildViewById(rootView, id);
      if (labWarning == null) {
        break missingId;
      }

      id = R.id.screenStatus;
      TextView screenStatus = ViewBindings.findChildViewById(rootView, id);
      if (screenStatus == null) {
        break missingId;
      }

      id = R.id.syncStatus;
      TextView syncStatus = ViewBindings.findChildViewById(rootView, id);
      if (syncStatus == null) {
        break missingId;
      }

      id = R.id.tourStatus;
      TextView tourStatus = ViewBindings.findChildViewById(rootView, id);
      if (tourStatus == null) {
        break missingId;
      }

      // Reached only once all sixteen lookups succeed. The ScrollView cast throws
      // ClassCastException if the layout root is another type, even though every child was found.
      return new PanelMenuBinding((ScrollView) rootView, appStatus, btnCharge, btnClose, btnHome,
          btnMaps, btnPeek, btnQuit, btnSettings, btnStart, btnStopTour, btnSync, btnUpdate,
          labWarning, screenStatus, syncStatus, tourStatus);
    }
    // getResourceName yields a name of the form package:type/entry, so the message reports the
    // missing view's id name rather than its integer value. The exception type is
    // NullPointerException although nothing was dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
