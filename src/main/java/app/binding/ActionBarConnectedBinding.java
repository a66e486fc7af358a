/*
 * Holds typed references to the views of the action_bar_connected layout: a title RelativeLayout,
 * back and settings images, a disconnect LinearLayout and a name TextView. Callers either call
 * inflate, which builds the view tree and hands it to bind, or pass an already inflated tree
 * straight to bind. bind looks up five ids under the root in a fixed order. It builds an instance
 * only when all five are found and throws otherwise. The root and the five child views sit in
 * final fields, so one instance always reflects the same view tree.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.solrovia.headfi.R;

public final class ActionBarConnectedBinding {
    /**
     * Root of the bound tree. bind casts the given view to RelativeLayout, so a layout whose root
     * has another type fails with ClassCastException.
     */
    private final RelativeLayout rootView;

    public final RelativeLayout actionBarTitle;

    public final ImageView icBack;

    public final LinearLayout icDisconnect;

    public final ImageView icSettings;

    public final TextView name;

    private ActionBarConnectedBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout actionBarTitle, @NonNull ImageView icBack,
            @NonNull LinearLayout icDisconnect, @NonNull ImageView icSettings,
            @NonNull TextView name) {
        this.rootView = rootView;
        this.actionBarTitle = actionBarTitle;
        this.icBack = icBack;
        this.icDisconnect = icDisconnect;
        this.icSettings = icSettings;
        this.name = name;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActionBarConnectedBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so the root gets no layout params from a container and stays
        // detached until the caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActionBarConnectedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build fitting layout params for the root.
        // Attaching happens separately below, so with attachToParent true a null parent fails at
        // addView with NullPointerException.
        View root = inflater.inflate(R.layout.action_bar_connected, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActionBarConnectedBinding bind(@NonNull View rootView) {
        // The first missing view stops the lookup and is reported by its resource name.
        int id;
        missingId: {
            id = R.id.action_bar_title;
            // Because of the cast, a view that has this id but another type throws
            // ClassCastException instead of being reported as missing.
            RelativeLayout actionBarTitle = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (actionBarTitle == null) {
                break missingId;
            }

            id = R.id.ic_back;
            ImageView icBack = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (icBack == null) {
                break missingId;
            }

            id = R.id.ic_disconnect;
            LinearLayout icDisconnect = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (icDisconnect == null) {
                break missingId;
            }

            id = R.id.ic_settings;
            ImageView icSettings = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (icSettings == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            return new ActionBarConnectedBinding((RelativeLayout) rootView, actionBarTitle, icBack,
                    icDisconnect, icSettings, name);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
