package com.solrovia.headfi.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.binding.ActionBarDefaultBinding;
import app.binding.StartupFragmentEulaBinding;

import com.solrovia.headfi.Logger;
import com.solrovia.headfi.R;
import com.solrovia.headfi.UiState;

import javax.inject.Inject;

import androidx.core.content.res.ResourcesCompat;

/**
 * This screen gates the app on accepting both the privacy policy and the terms. Declining offers
 * to end the process.
 */
public class EULAFragment extends HiltFragmentBase {
    private final String packageName = "com.solrovia.headfi";
    private final String logTag = "EULAFragment - ";

    private StartupFragmentEulaBinding binding;
    private ActionBarDefaultBinding actionBarBinding;

    private AlertDialog closeDialog;

    @Inject
    UiState navigator;

    private boolean privacyAccepted = false, termsAccepted = false;

    private void updateContinueButton() {
        // Continue button enables iff both checkboxes are ON
        binding.buttonAgree.setEnabled(privacyAccepted && termsAccepted);
    }

    private androidx.appcompat.app.ActionBar findActionBar() {
        return getActivity() instanceof AppCompatActivity
                ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    private void onDeclineClicked(View v) {
        // Ask whether to close the application, as the user did not accept the EULA
        showCloseAppDialog();
    }
    private void onAcceptClicked(View v) {
        // Handle EULAAgree button click
        SharedPreferences prefs = getActivity().getSharedPreferences("com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("com.solrovia.headfi.EULA_PREFERENCE", true);
        editor.commit();

        // Go on to the device list screen
        navigator.setDestination(R.id.deviceListFragment);
    }
    private void onPrivacyCheckedChanged(CompoundButton button, boolean isChecked) {
        // Handles Privacy Policy checkbox toggled
        privacyAccepted = isChecked;
        updateContinueButton();
    }
    private void onTermsCheckedChanged(CompoundButton button, boolean isChecked) {
        // Handles Terms and Conditions checkbox toggled
        termsAccepted = isChecked;
        updateContinueButton();
    }

    private void setupActionBar() {
        actionBarBinding = ActionBarDefaultBinding.inflate(getLayoutInflater());
        androidx.appcompat.app.ActionBar bar = findActionBar();
        bar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(actionBarBinding.getRoot());
        bar.setElevation(0);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        bar.show();

        actionBarBinding.icBack.setVisibility(View.GONE);
        actionBarBinding.icSettings.setVisibility(View.GONE);
        actionBarBinding.icRefresh.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        RelativeLayout layout;

        binding = StartupFragmentEulaBinding.inflate(inflater, container, false);
        layout = binding.getRoot();

        binding.buttonDecline.setOnClickListener(this::onDeclineClicked);
        binding.buttonAgree.setOnClickListener(this::onAcceptClicked);

        // Init accept the EULA button disabled
        binding.buttonAgree.setEnabled(false);

        // Setting the link of the Privacy Policy
        String privacyPolicyCheckBox = "<a href=\"https://vendor.example/privacy/app.html\">"
                + binding.privacyPolicyTextview.getText() + "</a>";
        binding.privacyPolicyTextview.setText(Html.fromHtml(privacyPolicyCheckBox));
        binding.privacyPolicyTextview.setMovementMethod(LinkMovementMethod.getInstance());
        binding.privacyPolicyTextview.setLinkTextColor(binding.privacyPolicyTextview.getTextColors());
        binding.privacyPolicyCheckbox.setOnCheckedChangeListener(this::onPrivacyCheckedChanged);

        // Setting the link of the Terms and Conditions of Use
        String termsAndConditionsCheckBox = "<a href=\"https://vendor.example/toc/app.html\">"
                + binding.termsAndConditionsTextview.getText() + "</a>";
        binding.termsAndConditionsTextview.setText(Html.fromHtml(termsAndConditionsCheckBox));
        binding.termsAndConditionsTextview.setMovementMethod(LinkMovementMethod.getInstance());
        binding.termsAndConditionsTextview.setLinkTextColor(binding.termsAndConditionsTextview.getTextColors());
        binding.termsAndConditionsCheckbox.setOnCheckedChangeListener(this::onTermsCheckedChanged);

        setupActionBar();
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is reopened if it was showing when state was saved under the same key in onSaveInstanceState.
        if ((savedInstanceState != null) &&
            savedInstanceState.getBoolean("close_application_dialog", false) == true) {
            showCloseAppDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // With no dialog created, the key is not written, and the read in onCreate defaults to false.
        if (closeDialog != null) {
            savedInstanceState.putBoolean("close_application_dialog", closeDialog.isShowing());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog's window belongs to the activity, so it is closed when the activity goes (not
        // when navigation removes this screen). Whether it was showing is saved first, so a
        // recreated screen opens it again.
        if (closeDialog != null && !isRemoving()) {
            closeDialog.dismiss();
        }
    }

    private void showCloseAppDialog() {
        // Any earlier dialog is dropped first, so at most one is ever open.
        if (closeDialog != null) {
            closeDialog.dismiss();
            closeDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Close_Application);
        builder.setMessage(R.string.Policy_Update_Close_Application);
        builder.setCancelable(false);
        builder.setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume the first press of the search key
                return (keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0);
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.info(packageName, "Declined EULA." +
                        " Finish app...");
                // Completely shut down and kill process
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.setNegativeButton(R.string.no,null);
        closeDialog = builder.create();
        closeDialog.show();
        ((TextView)closeDialog.findViewById(android.R.id.message))
                .setTypeface(ResourcesCompat.getFont(getContext(),R.font.avenir_medium));
    }
}
