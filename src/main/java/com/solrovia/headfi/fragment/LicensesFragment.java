package com.solrovia.headfi.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solrovia.headfi.R;

import app.binding.ActionBarDefaultBinding;

/**
 * Lists the libraries the app ships and their licence. Opened from About; Back returns there.
 */
public class LicensesFragment extends Fragment {

    public LicensesFragment() {
        super(R.layout.fragment_licenses);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupActionBar();
    }

    // Its own bar, as the other screens set up theirs: back only, no Refresh or settings icon.
    private void setupActionBar() {
        ActionBarDefaultBinding binding = ActionBarDefaultBinding.inflate(getLayoutInflater());
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(binding.getRoot());
        actionBar.setElevation(0.0f);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        actionBar.show();

        binding.icRefresh.setVisibility(View.GONE);
        binding.icSettings.setVisibility(View.GONE);
        binding.icBack.setVisibility(View.VISIBLE);
        binding.icBack.setOnClickListener(v -> getActivity().onBackPressed());
    }
}
