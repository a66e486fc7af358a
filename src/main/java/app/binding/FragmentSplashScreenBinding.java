/*
 * Binds the fragment_splash_screen layout, a FrameLayout holding two images. inflate builds the
 * tree and passes it to bind. bind resolves both ids in order and returns a binding only when both
 * exist; otherwise it throws with the absent id's resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.solrovia.headfi.R;

public final class FragmentSplashScreenBinding {
    /**
     * bind casts the given view to FrameLayout, so another root type throws ClassCastException.
     */
    private final FrameLayout rootView;

    public final ImageView splashBadge;

    public final ImageView splashScreen;

    private FragmentSplashScreenBinding(@NonNull FrameLayout rootView,
            @NonNull ImageView splashBadge, @NonNull ImageView splashScreen) {
        this.rootView = rootView;
        this.splashBadge = splashBadge;
        this.splashScreen = splashScreen;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSplashScreenBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the parent only sets layout params. attachToParent true then
        // needs a non-null parent for addView.
        View root = inflater.inflate(R.layout.fragment_splash_screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSplashScreenBinding bind(@NonNull View rootView) {
        // The first missing view stops the lookup and is reported by its resource name.
        int id;
        missingId: {
            // The resource ids are splashbadge and splashscreen, all lower case, while the fields
            // are splashBadge and splashScreen. Error messages use the lower-case resource names.
            id = R.id.splashbadge;
            ImageView splashBadge = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (splashBadge == null) {
                break missingId;
            }

            id = R.id.splashscreen;
            ImageView splashScreen = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (splashScreen == null) {
                break missingId;
            }

            // Reached only when both images were found. The root cast is the last step that can
            // fail.
            return new FragmentSplashScreenBinding((FrameLayout) rootView, splashBadge,
                    splashScreen);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
