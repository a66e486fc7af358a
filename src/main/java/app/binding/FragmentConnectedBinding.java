/*
 * Binds the fragment_connected layout, which holds a button for changing the input source, a mute
 * ToggleButton, a splash image, a volume SeekBar and a volume LinearLayout. Only the
 * three-argument inflate exists here, so callers always choose a parent and an attach flag.
 * inflate builds the tree and passes it to bind. bind checks five ids in order, builds the binding
 * only if all resolve and otherwise throws with the first absent id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.solrovia.headfi.R;

public final class FragmentConnectedBinding {
    private final RelativeLayout rootView;

    public final Button inputSourceButton;

    public final ToggleButton muteToggle;

    public final ImageView splashImage;

    public final SeekBar volumeBar;

    public final LinearLayout volumeControl;

    private FragmentConnectedBinding(@NonNull RelativeLayout rootView,
            @NonNull Button inputSourceButton, @NonNull ToggleButton muteToggle,
            @NonNull ImageView splashImage, @NonNull SeekBar volumeBar,
            @NonNull LinearLayout volumeControl) {
        this.rootView = rootView;
        this.inputSourceButton = inputSourceButton;
        this.muteToggle = muteToggle;
        this.splashImage = splashImage;
        this.volumeBar = volumeBar;
        this.volumeControl = volumeControl;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentConnectedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params for the root but is not attached here. When
        // attachToParent is true, addView attaches the root and needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_connected, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentConnectedBinding bind(@NonNull View rootView) {
        // The first missing view stops the lookup and is reported by its resource name.
        int id;
        missingId: {
            // The id is button_inputsourcechange while the field is inputSourceButton. An error
            // message names the resource, id/button_inputsourcechange, and not the field.
            id = R.id.button_inputsourcechange;
            Button inputSourceButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (inputSourceButton == null) {
                break missingId;
            }

            id = R.id.mute;
            // The cast needs a ToggleButton. A plain Button carrying the mute id throws
            // ClassCastException.
            ToggleButton muteToggle = (ToggleButton) ViewBindings.findChildViewById(rootView, id);
            if (muteToggle == null) {
                break missingId;
            }

            id = R.id.splashimage;
            ImageView splashImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (splashImage == null) {
                break missingId;
            }

            id = R.id.volumeBar;
            // The volume control must be a SeekBar, or the cast throws ClassCastException.
            SeekBar volumeBar = (SeekBar) ViewBindings.findChildViewById(rootView, id);
            if (volumeBar == null) {
                break missingId;
            }

            id = R.id.volume_control;
            LinearLayout volumeControl = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (volumeControl == null) {
                break missingId;
            }

            // The root cast happens only after every child lookup succeeds. A root that is not a
            // RelativeLayout throws ClassCastException here.
            return new FragmentConnectedBinding((RelativeLayout) rootView, inputSourceButton,
                    muteToggle, splashImage, volumeBar, volumeControl);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
