/*
 * Holds typed references to the connection_type_selection layout. It has two option buttons, each
 * described by an image and a TextView, plus a cancel image and a title LinearLayout. inflate
 * builds the tree from the layout and delegates to bind, which can also wrap a tree inflated
 * elsewhere. bind fetches eight ids in a fixed order, stops at the first one it cannot find and
 * throws with that id's resource name. When all eight resolve, it casts the root to RelativeLayout
 * and stores every view in a final field. An instance therefore always holds non-null references
 * into exactly one tree.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.solrovia.headfi.R;

public final class ConnectionTypeSelectionBinding {
    /**
     * Root of the bound tree. If the layout's root is not a RelativeLayout, bind throws
     * ClassCastException.
     */
    private final RelativeLayout rootView;

    public final TextView accessibilityModeDescription;

    public final ImageView accessibilityModeImage;

    public final Button buttonAllDevices;

    public final Button buttonHeadphonesOnly;

    public final ImageView icCancel;

    public final TextView privateListeningDescription;

    public final ImageView privateListeningImage;

    public final LinearLayout title;

    private ConnectionTypeSelectionBinding(@NonNull RelativeLayout rootView,
            @NonNull TextView accessibilityModeDescription, @NonNull ImageView accessibilityModeImage,
            @NonNull Button buttonAllDevices, @NonNull Button buttonHeadphonesOnly,
            @NonNull ImageView icCancel, @NonNull TextView privateListeningDescription,
            @NonNull ImageView privateListeningImage, @NonNull LinearLayout title) {
        this.rootView = rootView;
        this.accessibilityModeDescription = accessibilityModeDescription;
        this.accessibilityModeImage = accessibilityModeImage;
        this.buttonAllDevices = buttonAllDevices;
        this.buttonHeadphonesOnly = buttonHeadphonesOnly;
        this.icCancel = icCancel;
        this.privateListeningDescription = privateListeningDescription;
        this.privateListeningImage = privateListeningImage;
        this.title = title;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ConnectionTypeSelectionBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses a null parent and no attaching. The returned root is detached and has no layout
        // params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ConnectionTypeSelectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent lets the inflater derive the root's layout params without attaching
        // it. addView below does the attaching, so attachToParent true with a null parent throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.connection_type_selection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConnectionTypeSelectionBinding bind(@NonNull View rootView) {
        // The first missing view stops the lookup and is reported by its resource name.
        int id;
        missingId: {
            id = R.id.accessibility_mode_description;
            TextView accessibilityModeDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (accessibilityModeDescription == null) {
                break missingId;
            }

            id = R.id.accessibility_mode_image;
            ImageView accessibilityModeImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (accessibilityModeImage == null) {
                break missingId;
            }

            id = R.id.button_all_devices;
            // Both option buttons are cast to Button. A view of another type under either id
            // throws ClassCastException instead of being reported as missing.
            Button buttonAllDevices = (Button) ViewBindings.findChildViewById(rootView, id);
            if (buttonAllDevices == null) {
                break missingId;
            }

            id = R.id.button_headphones_only;
            Button buttonHeadphonesOnly = (Button) ViewBindings.findChildViewById(rootView, id);
            if (buttonHeadphonesOnly == null) {
                break missingId;
            }

            id = R.id.ic_cancel;
            ImageView icCancel = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (icCancel == null) {
                break missingId;
            }

            id = R.id.private_listening_description;
            TextView privateListeningDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (privateListeningDescription == null) {
                break missingId;
            }

            id = R.id.private_listening_image;
            ImageView privateListeningImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (privateListeningImage == null) {
                break missingId;
            }

            id = R.id.title;
            LinearLayout title = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The root is cast only after all eight children are found, so a missing child is
            // reported before a wrong root type.
            return new ConnectionTypeSelectionBinding((RelativeLayout) rootView,
                    accessibilityModeDescription, accessibilityModeImage, buttonAllDevices,
                    buttonHeadphonesOnly, icCancel, privateListeningDescription,
                    privateListeningImage, title);
        }
        // getResourceName gives the full package:type/entry name. For example, if
        // button_all_devices is absent, the five later ids are never looked up and the message
        // ends in id/button_all_devices.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
