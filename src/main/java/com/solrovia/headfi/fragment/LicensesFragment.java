package com.solrovia.headfi.fragment;

import androidx.fragment.app.Fragment;

import com.solrovia.headfi.R;

/**
 * Lists the libraries the app ships and their licence. Opened from About; Back returns there.
 */
public class LicensesFragment extends Fragment {

    public LicensesFragment() {
        super(R.layout.fragment_licenses);
    }
}
