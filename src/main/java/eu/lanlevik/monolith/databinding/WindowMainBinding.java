/*
 * Wraps the inflated window_main layout in an object whose fields hold its buttons, containers,
 * custom views and the bindings of five nested panels. The inflate overloads build the tree and
 * pass it to bind. bind looks up each id in a fixed order. For each nested panel it finds the
 * panel's root view and passes it to that panel's own bind, so the whole tree of bindings is built
 * in one call. The first missing id aborts the whole build with an exception. No partial binding
 * is ever returned.
 */
package eu.lanlevik.monolith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.lanlevik.monolith.HeadScreenView;
import eu.lanlevik.monolith.R;

/**
 * Typed binding for {@code layout/window_main.xml}, including the bindings
 * of its embedded sub-panels.
 */
public final class WindowMainBinding implements ViewBinding {
    /**
     * The FrameLayout that bind received; the root field below refers to this same object.
     */
    @NonNull private final FrameLayout rootView;

    @NonNull public final Button btnGear;
    @NonNull public final Button btnStop;
    @NonNull public final Button btnStopPin;
    /**
     * These child bindings are built from views found under this window, so their views are part
     * of the same tree, not separate inflations.
     */
    @NonNull public final PanelConfirmBinding confirm;
    @NonNull public final FrameLayout contentHost;
    @NonNull public final FrameLayout gearBox;
    @NonNull public final PanelMenuBinding menu;
    @NonNull public final FrameLayout operator;
    @NonNull public final PanelPinBinding pin;
    /**
     * Set to the same cast rootView as the private root field, so root and getRoot() always return
     * the same FrameLayout.
     */
    @NonNull public final FrameLayout root;
    @NonNull public final PanelSettingsBinding settings;
    @NonNull public final HeadScreenView shopper;
    @NonNull public final PanelStartBinding start;
    @NonNull public final View statusDot;
    @NonNull public final TextView toast;

    /**
     * Called only at the end of bind's successful path, so every argument is non-null.
     */
    private WindowMainBinding(@NonNull FrameLayout rootView,
                              @NonNull Button btnGear,
                              @NonNull Button btnStop,
                              @NonNull Button btnStopPin,
                              @NonNull PanelConfirmBinding confirm,
                              @NonNull FrameLayout contentHost,
                              @NonNull FrameLayout gearBox,
                              @NonNull PanelMenuBinding menu,
                              @NonNull FrameLayout operator,
                              @NonNull PanelPinBinding pin,
                              @NonNull FrameLayout root,
                              @NonNull PanelSettingsBinding settings,
                              @NonNull HeadScreenView shopper,
                              @NonNull PanelStartBinding start,
                              @NonNull View statusDot,
                              @NonNull TextView toast) {
        this.rootView = rootView;
        this.btnGear = btnGear;
        this.btnStop = btnStop;
        this.btnStopPin = btnStopPin;
        this.confirm = confirm;
        this.contentHost = contentHost;
        this.gearBox = gearBox;
        this.menu = menu;
        this.operator = operator;
        this.pin = pin;
        this.root = root;
        this.settings = settings;
        this.shopper = shopper;
        this.start = start;
        this.statusDot = statusDot;
        this.toast = toast;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static WindowMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached, with no parent to build root layout params from.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WindowMainBinding inflate(@NonNull LayoutInflater inflater,
                                            @Nullable ViewGroup parent,
                                            boolean attachToParent) {
        // Inflating with false and adding the view by hand afterwards keeps root pointing at the
        // window's own root, which is what bind must receive.
        View root = inflater.inflate(R.layout.window_main, parent,
                false);
        // attachToParent set to true with a null parent throws a NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WindowMainBinding bind(@NonNull View rootView) {
        // Tracks the id being looked up, so the throw after the block can report which view was
        // absent.
        int id;
        // A null lookup breaks out of this block to the throw. Only the path where every view is
        // present reaches the return.
        missingId:
        {
            // Lookups run in alphabetical order of id name. If several views are missing, the one
            // reported is the first in this order, e.g. gearBox ahead of toast.
            id = R.id.btnGear;
            Button btnGear = ViewBindings.findChildViewById(rootView, id);
            if (btnGear == null) break missingId;

            id = R.id.btnStop;
            Button btnStop = ViewBindings.findChildViewById(rootView, id);
            if (btnStop == null) break missingId;

            id = R.id.btnStopPin;
            Button btnStopPin = ViewBindings.findChildViewById(rootView, id);
            if (btnStopPin == null) break missingId;

            id = R.id.confirm;
            // A nested panel is fetched as a plain View and handed to the panel's bind. A child
            // missing inside the panel makes that bind throw its own exception, which escapes this
            // block and names the inner id.
            View viewConfirm = ViewBindings.findChildViewById(rootView, id);
            if (viewConfirm == null) break missingId;
            PanelConfirmBinding confirmBinding = PanelConfirmBinding.bind(viewConfirm);

            id = R.id.contentHost;
            FrameLayout contentHost = ViewBindings.findChildViewById(rootView, id);
            if (contentHost == null) break missingId;

            id = R.id.gearBox;
            FrameLayout gearBox = ViewBindings.findChildViewById(rootView, id);
            if (gearBox == null) break missingId;

            id = R.id.menu;
            View viewMenu = ViewBindings.findChildViewById(rootView, id);
            if (viewMenu == null) break missingId;
            PanelMenuBinding menuBinding = PanelMenuBinding.bind(viewMenu);

            id = R.id.operator;
            FrameLayout operator = ViewBindings.findChildViewById(rootView, id);
            if (operator == null) break missingId;

            id = R.id.pin;
            View viewPin = ViewBindings.findChildViewById(rootView, id);
            if (viewPin == null) break missingId;
            PanelPinBinding pinBinding = PanelPinBinding.bind(viewPin);

            id = R.id.settings;
            View viewSettings = ViewBindings.findChildViewById(rootView, id);
            if (viewSettings == null) break missingId;
            PanelSettingsBinding settingsBinding = PanelSettingsBinding.bind(viewSettings);

            id = R.id.shopper;
            HeadScreenView shopper = ViewBindings.findChildViewById(rootView, id);
            if (shopper == null) break missingId;

            id = R.id.start;
            View viewStart = ViewBindings.findChildViewById(rootView, id);
            if (viewStart == null) break missingId;
            // PanelStartBinding.bind casts viewStart to ScrollView and needs all five of its
            // children, so a wrong root type or a missing child fails here.
            PanelStartBinding startBinding = PanelStartBinding.bind(viewStart);

            id = R.id.statusDot;
            View statusDot = ViewBindings.findChildViewById(rootView, id);
            if (statusDot == null) break missingId;

            id = R.id.toast;
            TextView toast = ViewBindings.findChildViewById(rootView, id);
            if (toast == null) break missingId;

            // rootView is passed twice, once as the private root and once as the public root
            // field. The cast requires the layout's root element to be a FrameLayout.
            return new WindowMainBinding((FrameLayout) rootView,
                    btnGear, btnStop, btnStopPin,
                    confirmBinding, contentHost, gearBox,
                    menuBinding, operator, pinBinding, (FrameLayout) rootView,
                    settingsBinding, shopper, startBinding, statusDot, toast);
        }
        // For example, with every view present except statusDot, id still holds R.id.statusDot and
        // the message ends with that resource's name.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: "
                + resourceName);
    }
}
