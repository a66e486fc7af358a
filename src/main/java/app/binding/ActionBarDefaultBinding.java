/*
 * Holds typed references to the views of the action_bar_default layout: a title RelativeLayout,
 * back and settings images, a refresh LinearLayout and a name TextView. inflate builds the tree
 * from the layout and delegates to bind; bind can also be called on a tree inflated elsewhere.
 * bind resolves the five ids one after another and creates the instance only when every one
 * resolves. If any is absent, it throws before an instance exists. The fields are final, so the
 * binding stays tied to the tree it was built from.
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

public final class ActionBarDefaultBinding {
    /**
     * Returned by getRoot. It is the same view that was passed to bind, cast to RelativeLayout.
     */
    private final RelativeLayout rootView;

    public final RelativeLayout actionBarTitle;

    public final ImageView icBack;

    public final LinearLayout icRefresh;

    public final ImageView icSettings;

    public final TextView name;

    private ActionBarDefaultBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout actionBarTitle, @NonNull ImageView icBack,
            @NonNull LinearLayout icRefresh, @NonNull ImageView icSettings, @NonNull TextView name) {
        this.rootView = rootView;
        this.actionBarTitle = actionBarTitle;
        this.icBack = icBack;
        this.icRefresh = icRefresh;
        this.icSettings = icSettings;
        this.name = name;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActionBarDefaultBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and no attaching, the caller gets a detached tree whose root has no
        // parent-derived layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActionBarDefaultBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false, then calling addView when attachToParent is true,
        // keeps the parent's layout params. A true flag with a null parent throws
        // NullPointerException at addView.
        View root = inflater.inflate(R.layout.action_bar_default, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActionBarDefaultBinding bind(@NonNull View rootView) {
        // The first missing view stops the lookup and is reported by its resource name.
        int id;
        missingId: {
            id = R.id.action_bar_title;
            RelativeLayout actionBarTitle = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (actionBarTitle == null) {
                break missingId;
            }

            id = R.id.ic_back;
            ImageView icBack = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (icBack == null) {
                break missingId;
            }

            id = R.id.ic_refresh;
            // The refresh control is expected to be a LinearLayout. Any other view type with this
            // id throws ClassCastException here.
            LinearLayout icRefresh = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (icRefresh == null) {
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

            // The root is cast only after all five lookups succeed, so a missing child is reported
            // before a wrong root type would be.
            return new ActionBarDefaultBinding((RelativeLayout) rootView, actionBarTitle, icBack,
                    icRefresh, icSettings, name);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
