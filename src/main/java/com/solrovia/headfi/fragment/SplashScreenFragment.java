/*
 * Plain, non-injected fragment that inflates the splash layout through view binding and hides the
 * activity's action bar while its view is created. The binding lives only between onCreateView and
 * onDestroyView.
 */
package com.solrovia.headfi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.binding.FragmentSplashScreenBinding;

public class SplashScreenFragment extends Fragment {

    private final String logTag = "com.solrovia.headfi";
    private final String logPrefix = "SplashScreenFragment - ";

    private FragmentSplashScreenBinding binding;

    public SplashScreenFragment() {
    }

    /**
     * Returns null when the host is not an AppCompatActivity, and onCreateView uses it unchecked.
     */
    private ActionBar getActionBar() {
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity)getActivity();
            return activity.getSupportActionBar();
        }
        else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        binding = FragmentSplashScreenBinding.inflate(inflater, container, false);
        ActionBar actionBar = getActionBar();
        // Stays hidden until another screen calls show(), as the settings, lip-sync and Wi-Fi
        // screens do in their toolbar setup.
        actionBar.hide();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so the binding does not keep the destroyed view hierarchy alive.
        binding = null;
    }

}
