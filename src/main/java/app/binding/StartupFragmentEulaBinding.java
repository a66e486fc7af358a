/*
 * Holds typed references to the startup_fragment_eula layout: agree and decline buttons, two
 * CheckBox and TextView pairs, a LinearLayout and two more TextViews. inflate builds the tree and
 * hands it to bind; bind can also wrap a tree inflated elsewhere. bind resolves nine ids in a
 * fixed order and stops at the first one it cannot find, throwing with that id's resource name.
 * Only when all nine are present does it cast the root to RelativeLayout and store every view in a
 * final field, so each field of an instance is non-null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.solrovia.headfi.R;

public final class StartupFragmentEulaBinding {
    /**
     * Root of the bound tree. bind casts the given view to RelativeLayout, so a layout with
     * another root type throws ClassCastException.
     */
    private final RelativeLayout rootView;

    public final Button buttonAgree;

    public final Button buttonDecline;

    public final LinearLayout llPrivatePolicy;

    /**
     * Two CheckBox fields, each paired with a TextView. bind requires all four views to exist.
     */
    public final CheckBox privacyPolicyCheckbox;

    public final TextView privacyPolicyTextview;

    public final CheckBox termsAndConditionsCheckbox;

    public final TextView termsAndConditionsTextview;

    public final TextView text;

    public final TextView text1;

    private StartupFragmentEulaBinding(@NonNull RelativeLayout rootView,
            @NonNull Button buttonAgree, @NonNull Button buttonDecline,
            @NonNull LinearLayout llPrivatePolicy, @NonNull CheckBox privacyPolicyCheckbox,
            @NonNull TextView privacyPolicyTextview, @NonNull CheckBox termsAndConditionsCheckbox,
            @NonNull TextView termsAndConditionsTextview, @NonNull TextView text,
            @NonNull TextView text1) {
        this.rootView = rootView;
        this.buttonAgree = buttonAgree;
        this.buttonDecline = buttonDecline;
        this.llPrivatePolicy = llPrivatePolicy;
        this.privacyPolicyCheckbox = privacyPolicyCheckbox;
        this.privacyPolicyTextview = privacyPolicyTextview;
        this.termsAndConditionsCheckbox = termsAndConditionsCheckbox;
        this.termsAndConditionsTextview = termsAndConditionsTextview;
        this.text = text;
        this.text1 = text1;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static StartupFragmentEulaBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies the root's layout params during inflation. attachToParent true
        // adds the root afterwards and throws NullPointerException if the parent is null.
        View root = inflater.inflate(R.layout.startup_fragment_eula, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static StartupFragmentEulaBinding bind(@NonNull View rootView) {
        // The first missing view stops the lookup and is reported by its resource name.
        int id;
        missingId: {
            // These ids are camelCase, like buttonAgree, while others here use underscores. Error
            // messages show each id exactly as named in the resources.
            id = R.id.buttonAgree;
            Button buttonAgree = (Button) ViewBindings.findChildViewById(rootView, id);
            if (buttonAgree == null) {
                break missingId;
            }

            id = R.id.buttonDecline;
            Button buttonDecline = (Button) ViewBindings.findChildViewById(rootView, id);
            if (buttonDecline == null) {
                break missingId;
            }

            id = R.id.llPrivatePolicy;
            LinearLayout llPrivatePolicy = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (llPrivatePolicy == null) {
                break missingId;
            }

            id = R.id.privacy_policy_checkbox;
            // Cast to CheckBox. A different widget type under this id throws ClassCastException
            // rather than being reported as missing.
            CheckBox privacyPolicyCheckbox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
            if (privacyPolicyCheckbox == null) {
                break missingId;
            }

            id = R.id.privacy_policy_textview;
            TextView privacyPolicyTextview = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (privacyPolicyTextview == null) {
                break missingId;
            }

            id = R.id.terms_and_conditions_checkbox;
            CheckBox termsAndConditionsCheckbox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
            if (termsAndConditionsCheckbox == null) {
                break missingId;
            }

            id = R.id.terms_and_conditions_textview;
            TextView termsAndConditionsTextview = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (termsAndConditionsTextview == null) {
                break missingId;
            }

            id = R.id.text;
            TextView text = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }

            // text1 is checked last. If only it is absent, the eight earlier lookups have already
            // run and the message ends in id/text1.
            id = R.id.text1;
            TextView text1 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (text1 == null) {
                break missingId;
            }

            // The root cast runs after every child is found, so a missing child is always reported
            // before a wrong root type.
            return new StartupFragmentEulaBinding((RelativeLayout) rootView, buttonAgree,
                    buttonDecline, llPrivatePolicy, privacyPolicyCheckbox, privacyPolicyTextview,
                    termsAndConditionsCheckbox, termsAndConditionsTextview, text, text1);
        }
        // getResourceName turns the stored id into its full package:type/entry name for the
        // exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
