/*
 * Wraps an inflated panel_start layout in an object whose final fields hold its scroll-view root
 * and five named child views. Both inflate overloads build the view tree and hand it to bind,
 * which finds each child by id. If any child is missing, no binding is created and bind throws an
 * exception naming that id.
 */
package eu.lanlevik.monolith.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import eu.lanlevik.monolith.R;

/**
 * Typed binding for {@code layout/panel_start.xml}.
 */
public final class PanelStartBinding implements ViewBinding {
    /**
     * The root view as given to bind; getRoot returns it, and it is cast to ScrollView there.
     */
    @NonNull private final ScrollView rootView;

    @NonNull public final Button btnGo;
    @NonNull public final Button btnStartBack;
    @NonNull public final LinearLayout langButtons;
    @NonNull public final TextView startRoute;
    @NonNull public final TextView startWarning;

    /**
     * Only reached from bind, and only after all five lookups have succeeded, so every field is
     * non-null once the object exists.
     */
    private PanelStartBinding(@NonNull ScrollView rootView,
                              @NonNull Button btnGo,
                              @NonNull Button btnStartBack,
                              @NonNull LinearLayout langButtons,
                              @NonNull TextView startRoute,
                              @NonNull TextView startWarning) {
        this.rootView = rootView;
        this.btnGo = btnGo;
        this.btnStartBack = btnStartBack;
        this.langButtons = langButtons;
        this.startRoute = startRoute;
        this.startWarning = startWarning;
    }

    @Override
    @NonNull
    public ScrollView getRoot() { return rootView; }

    @NonNull
    public static PanelStartBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater has no parent to build the root's layout params from, so
        // the panel comes back detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PanelStartBinding inflate(@NonNull LayoutInflater inflater,
                                            @Nullable ViewGroup parent,
                                            boolean attachToParent) {
        // Passing false here and adding the view afterwards means root is always the panel itself;
        // inflating with attach set to true would return the parent, and bind would then search
        // the wrong tree.
        View root = inflater.inflate(R.layout.panel_start, parent,
                false);
        // A true attachToParent with a null parent fails with a NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PanelStartBinding bind(@NonNull View rootView) {
        // Holds the id of the most recent lookup, so after a break it names exactly the view that
        // was not found.
        int id;
        // Any null lookup breaks out of this block to the throw below; the only path that returns
        // is the one where every view was found.
        missingId:
        {
            id = R.id.btnGo;
            Button btnGo = ViewBindings.findChildViewById(rootView, id);
            if (btnGo == null) break missingId;

            id = R.id.btnStartBack;
            Button btnStartBack = ViewBindings.findChildViewById(rootView, id);
            if (btnStartBack == null) break missingId;

            id = R.id.langButtons;
            LinearLayout langButtons = ViewBindings.findChildViewById(rootView, id);
            if (langButtons == null) break missingId;

            id = R.id.startRoute;
            TextView startRoute = ViewBindings.findChildViewById(rootView, id);
            if (startRoute == null) break missingId;

            id = R.id.startWarning;
            TextView startWarning = ViewBindings.findChildViewById(rootView, id);
            if (startWarning == null) break missingId;

            // The cast needs the layout's root element to be a ScrollView; any other root type
            // raises ClassCastException here.
            return new PanelStartBinding((ScrollView) rootView,
                    btnGo, btnStartBack, langButtons, startRoute, startWarning);
        }
        // For example, if btnGo and btnStartBack are both found but langButtons is absent, id
        // still holds R.id.langButtons and the message ends with that resource's name.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: "
                + resourceName);
    }
}
