/*
 * Binds the panel_settings layout, rooted in a ScrollView, to twenty-five final fields: seventeen
 * Buttons, four TextViews, three EditTexts and settingsScroll. Both inflate overloads inflate
 * without attaching, optionally add the root to the parent, and pass it to bind. bind resolves
 * twenty-four of the fields by id in alphabetical order and takes settingsScroll from the root
 * itself. The private constructor is reached only when every lookup succeeds, so all fields are
 * non-null once an instance exists, and the binding keeps no other state.
 */
package eu.lanlevik.monolith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.lanlevik.monolith.R;

public final class PanelSettingsBinding implements ViewBinding {
  /**
   * getRoot returns this ScrollView, which is the same object stored in settingsScroll, so both
   * references reach one view.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button announceDown;

  @NonNull
  public final Button announceUp;

  @NonNull
  public final TextView announceValue;

  @NonNull
  public final Button autoOff;

  @NonNull
  public final Button autoOn;

  @NonNull
  public final Button btnCloud;

  @NonNull
  public final Button btnLan;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnSettingsBack;

  @NonNull
  public final Button btnSoundTest;

  @NonNull
  public final Button delayDown;

  @NonNull
  public final Button delayUp;

  @NonNull
  public final TextView delayValue;

  @NonNull
  public final Button disp0;

  @NonNull
  public final Button disp1;

  @NonNull
  public final Button dispAuto;

  /**
   * editCode, editPin and editServer are typed as EditText rather than plain TextView, so callers
   * can read and set user input through these fields.
   */
  @NonNull
  public final EditText editCode;

  @NonNull
  public final EditText editPin;

  @NonNull
  public final EditText editServer;

  @NonNull
  public final TextView logText;

  @NonNull
  public final TextView settingsMessage;

  /**
   * Not looked up by id: bind assigns the root here, so settingsScroll and getRoot() always refer
   * to the same object.
   */
  @NonNull
  public final ScrollView settingsScroll;

  @NonNull
  public final Button volNormal;

  @NonNull
  public final Button volOff;

  @NonNull
  public final Button volQuiet;

  /**
   * The parameter order must match the argument list at the end of bind. Since most parameters
   * share the type Button, a swap there would compile and silently bind the wrong views.
   */
  private PanelSettingsBinding(@NonNull ScrollView rootView, @NonNull Button announceDown,
      @NonNull Button announceUp, @NonNull TextView announceValue, @NonNull Button autoOff,
      @NonNull Button autoOn, @NonNull Button btnCloud, @NonNull Button btnLan,
      @NonNull Button btnSave, @NonNull Button btnSettingsBack, @NonNull Button btnSoundTest,
      @NonNull Button delayDown, @NonNull Button delayUp, @NonNull TextView delayValue,
      @NonNull Button disp0, @NonNull Button disp1, @NonNull Button dispAuto,
      @NonNull EditText editCode, @NonNull EditText editPin, @NonNull EditText editServer,
      @NonNull TextView logText, @NonNull TextView settingsMessage,
      @NonNull ScrollView settingsScroll, @NonNull Button volNormal, @NonNull Button volOff,
      @NonNull Button volQuiet) {
    this.rootView = rootView;
    this.announceDown = announceDown;
    this.announceUp = announceUp;
    this.announceValue = announceValue;
    this.autoOff = autoOff;
    this.autoOn = autoOn;
    this.btnCloud = btnCloud;
    this.btnLan = btnLan;
    this.btnSave = btnSave;
    this.btnSettingsBack = btnSettingsBack;
    this.btnSoundTest = btnSoundTest;
    this.delayDown = delayDown;
    this.delayUp = delayUp;
    this.delayValue = delayValue;
    this.disp0 = disp0;
    this.disp1 = disp1;
    this.dispAuto = dispAuto;
    this.editCode = editCode;
    this.editPin = editPin;
    this.editServer = editServer;
    this.logText = logText;
    this.settingsMessage = settingsMessage;
    this.settingsScroll = settingsScroll;
    this.volNormal = volNormal;
    this.volOff = volOff;
    this.volQuiet = volQuiet;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PanelSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the call returns the ScrollView root itself. With true,
    // LayoutInflater returns the parent, which bind would then search and cast.
    View root = inflater.inflate(R.layout.panel_settings, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; otherwise this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PanelSettingsBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup so that a break leaves it naming the first absent view.
    // For example, with delayUp missing, the eleven views before it are found, delayUp's lookup
    // returns null, and the thrown message names delayUp's resource.
    missingId: {
      id = R.id.announceDown;
      Button announceDown = ViewBindings.findChildViewById(rootView, id);
      if (announceDown == null) {
        break missingId;
      }

      id = R.id.announceUp;
      Button announceUp = ViewBindings.findChildViewById(rootView, id);
      if (announceUp == null) {
        break missingId;
      }

      id = R.id.announceValue;
      TextView announceValue = ViewBindings.findChildViewById(rootView, id);
      if (announceValue == null) {
        break missingId;
      }

      id = R.id.autoOff;
      Button autoOff = ViewBindings.findChildViewById(rootView, id);
      if (autoOff == null) {
        break missingId;
      }

      id = R.id.autoOn;
      Button autoOn = ViewBindings.findChildViewById(rootView, id);
      if (autoOn == null) {
        break missingId;
      }

      id = R.id.btnCloud;
      Button btnCloud = ViewBindings.findChildViewById(rootView, id);
      if (btnCloud == null) {
        break missingId;
      }

      id = R.id.btnLan;
      Button btnLan = ViewBindings.findChildViewById(rootView, id);
      if (btnLan == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSettingsBack;
      Button btnSettingsBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsBack == null) {
        break missingId;
      }

      id = R.id.btnSoundTest;
      Button btnSoundTest = ViewBindings.findChildViewById(rootView, id);
      if (btnSoundTest == null) {
        break missingId;
      }

      id = R.id.delayDown;
      Button delayDown = ViewBindings.findChildViewById(rootView, id);
      if (delayDown == null) {
        break missingId;
      }

      id = R.id.delayUp;
      Button delayUp = ViewBindings.findChildViewById(rootView, id);
      if (delayUp == null) {
        break missingId;
      }

      id = R.id.delayValue;
      TextView delayValue = ViewBindings.findChildViewById(rootView, id);
      if (delayValue == null) {
        break missingId;
      }

      id = R.id.disp0;
      Button disp0 = ViewBindings.findChildViewById(rootView, id);
      if (disp0 == null) {
        break missingId;
      }

      id = R.id.disp1;
      Button disp1 = ViewBindings.findChildViewById(rootView, id);
      if (disp1 == null) {
        break missingId;
      }

      id = R.id.dispAuto;
      Button dispAuto = ViewBindings.findChildViewById(rootView, id);
      if (dispAuto == null) {
        break missingId;
      }

      id = R.id.editCode;
      // The lookup is typed as EditText, so if the layout puts a different widget under this id,
      // the assignment fails with ClassCastException rather than going to the missing-id path.
      EditText editCode = ViewBindings.findChildViewById(rootView, id);
      if (editCode == null) {
        break missingId;
      }

      id = R.id.editPin;
      EditText editPin = ViewBindings.findChildViewById(rootView, id);
      if (editPin == null) {
        break missingId;
      }

      id = R.id.editServer;
      EditText editServer = ViewBindings.findChildViewById(rootView, id);
      if (editServer == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.settingsMessage;
      TextView settingsMessage = ViewBindings.findChildViewById(rootView, id);
      if (settingsMessage == null) {
        break missingId;
      }

      // The root itself serves as settingsScroll, with no id lookup and no id update, so this step
      // can never break out. The cast throws ClassCastException right here, before volNormal is
      // searched, if the layout root is not a ScrollView.
      ScrollView settingsScroll = (ScrollView) rootView;

      id = R.id.volNormal;
      Button volNormal = ViewBindings.findChildViewById(rootView, id);
      if (volNormal == null) {
        break missingId;
      }

      id = R.id.volOff;
      Button volOff = ViewBindings.findChildViewById(rootView, id);
      if (volOff == null) {
        break missingId;
      }

      id = R.id.volQuiet;
      Button volQuiet = ViewBindings.findChildViewById(rootView, id);
      if (volQuiet == null) {
        break missingId;
      }

      // The root is cast to ScrollView a second time; this cannot fail here because the cast above
      // already succeeded on the same object.
      return new PanelSettingsBinding((ScrollView) rootView, announceDown, announceUp,
          announceValue, autoOff, autoOn, btnCloud, btnLan, btnSave, btnSettingsBack, btnSoundTest,
          delayDown, delayUp, delayValue, disp0, disp1, dispAuto, editCode, editPin, editServer,
          logText, settingsMessage, settingsScroll, volNormal, volOff, volQuiet);
    }
    // Reached only by a break. getResourceName turns the integer left in id into a
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
