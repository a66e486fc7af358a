/*
 * Binds the fragment_device_list layout: an image, a ListView, a description TextView, a divider
 * view and a ProgressBar under a RelativeLayout root. inflate builds the tree and delegates to
 * bind, which walks five ids in order. bind builds the binding only when all five exist and
 * otherwise throws with the first absent id's resource name. The list uses an id from the
 * platform's own R class, while the other four come from the app's R class.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.solrovia.headfi.R;

public final class FragmentDeviceListBinding {
    private final RelativeLayout rootView;

    public final ImageView headfiicon;

    public final ListView list;

    public final TextView listDescription;

    /**
     * Typed as plain View, so any widget with this id is accepted.
     */
    public final View listHeaderDivider;

    public final ProgressBar searchingProgress;

    private FragmentDeviceListBinding(@NonNull RelativeLayout rootView,
            @NonNull ImageView headfiicon, @NonNull ListView list,
            @NonNull TextView listDescription, @NonNull View listHeaderDivider,
            @NonNull ProgressBar searchingProgress) {
        this.rootView = rootView;
        this.headfiicon = headfiicon;
        this.list = list;
        this.listDescription = listDescription;
        this.listHeaderDivider = listHeaderDivider;
        this.searchingProgress = searchingProgress;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentDeviceListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used for the root's layout params only. addView below attaches the root,
        // and attachToParent true with a null parent throws NullPointerException.
        View root = inflater.inflate(R.layout.fragment_device_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentDeviceListBinding bind(@NonNull View rootView) {
        // The first missing view stops the lookup and is reported by its resource name.
        int id;
        missingId: {
            id = R.id.headfiicon;
            ImageView headfiicon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (headfiicon == null) {
                break missingId;
            }

            // This id comes from android.R, so if the list is absent the message reads Missing
            // required view with ID: android:id/list.
            id = android.R.id.list;
            ListView list = (ListView) ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.list_description;
            TextView listDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (listDescription == null) {
                break missingId;
            }

            id = R.id.list_header_divider;
            // There is no cast here, so only absence can fail this step. A view of the wrong type
            // cannot fail it.
            View listHeaderDivider = ViewBindings.findChildViewById(rootView, id);
            if (listHeaderDivider == null) {
                break missingId;
            }

            id = R.id.searching_progress;
            ProgressBar searchingProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (searchingProgress == null) {
                break missingId;
            }

            // Only after all five lookups succeed is the root cast to RelativeLayout. A different
            // root type throws ClassCastException.
            return new FragmentDeviceListBinding((RelativeLayout) rootView, headfiicon, list,
                    listDescription, listHeaderDivider, searchingProgress);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
