/*
 * Shows the source devices from MainViewModel as a list and handles pairing with the one the user
 * taps. Each observed update goes through updateDeviceList, which drops flagged entries, keeps one
 * row per stereo pair, sorts by name and finds the clicked device again. refreshList then copies
 * the result into DeviceAdapter and chooses between the searching, empty and list screens. A click
 * is screened against the device's flags and state and ends in a reason toast, a direct pair, a
 * join confirmation or a connection-type dialog; the last three reach pairWithInputSource, which
 * asks Proxy for input sources and requests pairing. The searching flag and two Timers set the
 * pace: searchTimer turns a list still empty after 30 s into a no-devices state, and pairingTimer
 * shows a timeout 30 s after a pairing starts unless something cancels or replaces it.
 */
package com.solrovia.headfi.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import app.binding.ActionBarDefaultBinding;
import app.binding.ConnectionTypeSelectionBinding;
import app.binding.FragmentDeviceListBinding;

import com.solrovia.headfi.DeviceInfo;
import com.solrovia.headfi.Logger;
import com.solrovia.headfi.Proxy;
import com.solrovia.headfi.R;
import com.solrovia.headfi.SpeakerIconMapper;
import com.solrovia.headfi.UiState;
import com.solrovia.headfi.viewmodel.MainViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state lives in package-private fields that anonymous listeners and timer tasks read. The
 * timer tasks run on java.util.Timer background threads and pass UI work to runOnUiThread.
 */
public class DeviceListFragment extends BaseListFragment
{
    /**
     * Set in onCreateView. refreshList, startConnecting and onPause write through it, so they
     * depend on the view having been created.
     */
    private FragmentDeviceListBinding layoutBinding;
    /**
     * Binding for the custom action bar view that setupHeader installs. Its refresh icon is made
     * visible only in the empty, timed-out state, by setupHeader and refreshList.
     */
    private ActionBarDefaultBinding     headerBinding;

    /** package tag */
    private final String packageName = "com.solrovia.headfi";

    /** class log tag */
    private final String logTag = "DeviceListFragment - ";
    /**
     * True while a pairing attempt is under way (startConnecting sets it) or after a search timer
     * found the list still empty. While it is true, the direct-pair and join paths ignore clicks
     * and refreshList only updates the empty state. Timer threads write it as well as the main
     * thread.
     */
    boolean                     searching;
    /**
     * Filtered, sorted copy of the latest observed list. It also serves as the lock for
     * updateDeviceList, refreshList and pairWithInputSource, and selectedIndex indexes into it.
     */
    ArrayList<DeviceInfo>       deviceList;
    /**
     * Holds its own copy of the entries. refreshList refills it from deviceList, so the two match
     * only right after a refresh.
     */
    DeviceAdapter               adapter = null;
    /**
     * Holds the one pending 30 s empty-list check. Every restart cancels the previous Timer before
     * it creates a new one.
     */
    Timer searchTimer;
    /**
     * Holds either the 30 s connect timeout from startConnecting or a zero-delay reset after a
     * failed or cancelled pairing. Each new schedule cancels the previous Timer first, so only one
     * of these is pending at a time.
     */
    Timer                       pairingTimer;
    /**
     * Result of splitting the comma-separated string from proxy.requestInputSources. The
     * input-source dialog's item listener indexes into it with the clicked position.
     */
    String[]                    inputSources;
    /**
     * An index into deviceList set on click. When the list is rebuilt it follows the clicked
     * device (selectedDeviceID), or points past the end once that device is gone, so
     * pairWithInputSource checks it again.
     */
    int                         selectedIndex;
    /**
     * deviceID of the last clicked device. updateDeviceList uses it to find selectedIndex again
     * after each rebuild, and the input-source dialog pairs by this ID directly.
     */
    long                        selectedDeviceID;
    UiState navigator;
    MainViewModel viewModel;
    /**
     * Pairing backend used here for input sources, pairing, unpairing, negotiation cancel and the
     * current paired device, whose name the error toasts show.
     */
    Proxy proxy;
    /**
     * The three dialog fields are kept so onPause can dismiss whatever is open and so click
     * handlers can refuse to open a second join or options dialog.
     */
    AlertDialog                 inputSourceDialog;
    AlertDialog                 joinDialog;
    Dialog                      optionsDialog;
    /**
     * Created in onCreateView. getView asks it for one icon per row, given the device, an idle
     * flag and a color.
     */
    SpeakerIconMapper iconProvider;

    /**
     * Null until onAttach runs. Every setSearching call depends on it being set.
     */
    public SearchCallbacks searchCallbacks;

    /**
     * Creates the adapter that shows the detected source devices.
     */
    private void setupAdapter()
    {
        Logger.debug(packageName, "adaptList called");
        adapter = new DeviceAdapter(getActivity().getApplicationContext());
        setListAdapter(adapter);
    }

    /**
     * Returns the support action bar only when the host is an AppCompatActivity; otherwise it
     * returns null.
     */
    private ActionBar getActionBarSafe()
    {
        if(getActivity() instanceof AppCompatActivity)
        {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            return appCompatActivity.getSupportActionBar();
        }
        return null;
    }

    /**
     * True when any bit of flag is also set in value. Example: value 0x6 with flag 0x4 gives 0x4 >
     * 0, so true; with flag 0x1 it gives 0, so false.
     */
    private boolean hasFlag(long value, long flag)
    {
        return (value & flag) > 0;
    }

    /**
     * Listener for the joinDialog that handles the pairing and unpairing actions.
     */
    DialogInterface.OnClickListener joinClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                // only proceed if the dialog button selected is "Yes"
                case DialogInterface.BUTTON_POSITIVE:
                    Logger.error("FragmentDeviceList", "send pairing request");
                    // the device may have left the list while the dialog was open
                    if (!searching && selectedIndex < deviceList.size())
                    {
                        // unpair a non-headphone device first when the source is full
                        // and has no headphones in the group
                        if (deviceList.get(selectedIndex).connectedDevices >= 3
                                && (deviceList.get(selectedIndex).redist & 0x40000000000L) > 0
                                && deviceList.get(selectedIndex).headphoneCount == 0)
                        {
                            // Frees one slot by unpairing nonHeadphoneDeviceID from the source,
                            // then waits 500 ms before the pairing request is sent.
                            requestUnpairing(deviceList.get(selectedIndex).deviceID,
                                            deviceList.get(selectedIndex).nonHeadphoneDeviceID);
                            SystemClock.sleep(500);
                        }
                        // false means pairing with the device's current input source, without
                        // showing the input-source chooser.
                        requestPairing(false);

                        searchCallbacks.setSearching(true);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // We do nothing
                    break;
            }
        }
    };

    /**
     * LiveData calls observers only once the view lifecycle reaches STARTED, so onDevicesChanged
     * cannot run before deviceList is assigned a few lines below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.debug(packageName, "onCreateView called");
        layoutBinding = FragmentDeviceListBinding.inflate(inflater, container, false);
        RelativeLayout view = layoutBinding.getRoot();

        setupHeader();

        iconProvider = new SpeakerIconMapper(getContext());

        // Scoped to the activity, so this fragment shares one MainViewModel instance with other
        // fragments of the same activity.
        viewModel = new androidx.lifecycle.ViewModelProvider(requireActivity()).get(MainViewModel.class);
        viewModel.getDeviceList().observe(getViewLifecycleOwner(),
                        this::onDevicesChanged);

        deviceList = new ArrayList<>();
        // Each new view starts with searching false, which refreshList shows as the
        // search-in-progress screen until devices arrive.
        searching = false;
        setupAdapter();
        return view;
    }

    /**
     * Installs the custom action bar view and wires the settings and refresh icons. For a new view
     * the refresh icon starts hidden.
     */
    private void setupHeader()
    {
        headerBinding = ActionBarDefaultBinding.inflate(getLayoutInflater());

        ActionBar action = getActionBarSafe();
        action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        action.setCustomView(headerBinding.getRoot());
        action.setElevation(0.0f);
        action.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        action.show();

        headerBinding.icBack.setVisibility(View.GONE);

        headerBinding.icSettings.setOnClickListener(this::onSettingsClick);

        // Relies on && short-circuiting. On a fresh instance searching is false, so deviceList,
        // which onCreateView assigns only after this call, is not read.
        if(searching && deviceList.isEmpty())
        {
            headerBinding.icRefresh.setVisibility(View.VISIBLE);
        }
        else
        {
            headerBinding.icRefresh.setVisibility(View.GONE);
        }
        headerBinding.icRefresh.setOnClickListener(this::onSearchAgainClick);
    }

    private void onSettingsClick(View v)
    {
        navigator.setDestination(R.id.settingsFragment);
    }

    private void onSearchAgainClick(View v)
    {
        searchAgain();
    }

    /**
     * Called on the main thread for each observed list. A null list reaches updateDeviceList,
     * which treats it as empty.
     */
    private void onDevicesChanged(List<DeviceInfo> list)
    {
        updateDeviceList(list);
    }

    /**
     * Tells the host that searching has stopped. This relies on onAttach having set
     * searchCallbacks.
     */
    @Override
    public void onDestroy()
    {
        Logger.debug(packageName, "onDestroy called");
        super.onDestroy();
        searchCallbacks.setSearching(false);
    }

    @Override
    public void onPause()
    {
        Logger.debug(packageName, "onPause called");
        super.onPause();
        searchCallbacks.setSearching(false);
        // Any open dialog is dismissed and the pending pairing timeout is cancelled, so no timeout
        // toast appears afterwards. The no-device check is cancelled too; onResume starts it again.
        if(inputSourceDialog != null && inputSourceDialog.isShowing())
        {
            inputSourceDialog.dismiss();
        }
        if(joinDialog != null && joinDialog.isShowing())
        {
            joinDialog.dismiss();
        }
        if(optionsDialog != null && optionsDialog.isShowing())
        {
            optionsDialog.dismiss();
        }
        layoutBinding.searchingProgress.setVisibility(View.INVISIBLE);
        if(pairingTimer != null)
        {
            pairingTimer.cancel();
        }
        if(searchTimer != null)
        {
            searchTimer.cancel();
        }
    }

    /**
     * Each click is screened in a fixed order and has at most one outcome: a reason toast, a
     * direct pair, the join dialog or the connection-type dialog. A row whose deviceID is 0
     * matches neither branch below and does nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Guards against a click on a row that deviceList no longer has, since the adapter's copy
        // and deviceList can differ between refreshes.
        if(position >= 0 && position < deviceList.size())
        {
            Logger.debug(packageName, "position = " + position + ", deviceID = " + deviceList.get(position).deviceID);

            // Negative IDs belong to the rows that getView draws as "not available".
            if(deviceList.get(position).deviceID < 0)
            {
                Logger.debug(packageName, "position = " + position + ", deviceID = " + deviceList.get(position).deviceID
                                + " : not available.");
                return;
            }
            else if(deviceList.get(position).deviceID > 0)
            {
                selectedIndex = position;
                selectedDeviceID = deviceList.get(position).deviceID;

                // A device counts as surround when either of the two bits in 0x600 is set.
                boolean isSurroundDevice = ((deviceList.get(position).redist & 0x600L) > 0);
                // Devices with this bit skip the connection-full check below. If no other check
                // produces a toast, they always get the connection-type dialog.
                boolean isMultiRoomRespondDevice = ((deviceList.get(selectedIndex).redist & 0x1000000000000000L) > 0);

                String toastMessage = null;
                // The first matching check picks the message. For example, a stereo-paired device
                // that is also updating shows only break_the_stereo_pair.
                if(deviceList.get(selectedIndex).stereoPair != 0)
                {
                    toastMessage = getString(R.string.break_the_stereo_pair);
                }
                else if(!isMultiRoomRespondDevice
                           && (deviceList.get(selectedIndex).connectedDevices >= 3
                                                          && ((deviceList.get(selectedIndex).redist & 0x40000000000L) == 0
                                                                                         || deviceList.get(selectedIndex).headphoneCount > 0)))
                {
                    // Full means three or more connected devices together with either the
                    // 0x40000000000L bit clear or at least one headphone already present. Example:
                    // 3 devices, bit set and headphoneCount 0 is not full; if such a device
                    // reaches the join dialog, joinClickListener unpairs a non-headphone device
                    // first.
                    toastMessage = getString(R.string.connection_full);
                }
                else if(deviceList.get(position).updateState != 0) // in upgrading
                {
                    toastMessage = getString(R.string.update_in_progress);
                }
                else if(deviceList.get(position).capVersion.compareTo("4.6.0.025") < 0)
                {
                    // capVersion is compared as a string, character by character, against
                    // 4.6.0.025. For example, 4.5.9 sorts lower and gets update_required, while
                    // 4.6.1 sorts higher and passes.
                    toastMessage = getString(R.string.update_required);
                }
                else if(isSurroundDevice)
                {
                    toastMessage = getString(R.string.break_the_surround);
                }

                if(toastMessage != null)
                {
                    Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Besides the multiroom bit, the only other way to reach the connection-type
                    // dialog is a device whose partnerID and productID both equal these exact
                    // strings.
                    boolean isVestelTV = deviceList.get(selectedIndex).partnerID.equals("Vestel")
                            && deviceList.get(selectedIndex).productID.equals("Vestel_MTK_LinuxTV");
                    if(!isMultiRoomRespondDevice && !isVestelTV)
                    {
                        // Without bit 67108864 (0x4000000) the device is paired straight away;
                        // with it, the join dialog asks for confirmation first.
                        if(!hasFlag(deviceList.get(position).redist, 67108864L))
                        {
                            // Clicks made during a pairing attempt, or after the empty-list
                            // timeout, are ignored on this path.
                            if(!searching)
                            {
                                // cancel a running negotiation before pairing
                                if(hasFlag(deviceList.get(position).redist, 4L))
                                {
                                    // Sent only when bit 4 is set. The 1500 ms sleep that follows
                                    // holds the main thread before the pairing request goes out.
                                    proxy.negotiateCancel(deviceList.get(position).IPAddress,
                                                          Build.MANUFACTURER,
                                                          Build.MODEL,
                                                          proxy.getDeviceName(),
                                                          "playfi",
                                                          "",
                                                          true,
                                                          1);
                                    SystemClock.sleep(1500);
                                }

                                // true makes pairWithInputSource show the input-source chooser
                                // when the device reports more than one source.
                                requestPairing(true);
                                searchCallbacks.setSearching(true);
                            }
                        }
                        else // joining an existing session needs confirmation
                        {
                            if(!searching)
                            {
                                // only one join dialog at a time
                                if(joinDialog != null && joinDialog.isShowing())
                                {
                                    return;
                                }

                                // The TV-session message is chosen when the same bit that
                                // joinClickListener tests as 0x40000000000L is set and no
                                // headphones are present.
                                AlertDialog.Builder joinDialogBuilder = new AlertDialog.Builder(getActivity());
                                if(hasFlag(deviceList.get(selectedIndex).redist,
                                               4398046511104L)
                                        && deviceList.get(selectedIndex).headphoneCount == 0)
                                {
                                    joinDialogBuilder.setTitle(R.string.title_joining_existing_session)
                                            .setMessage(R.string.message_joining_existing_tv_session);
                                }
                                else
                                {
                                    joinDialogBuilder.setTitle(R.string.title_joining_existing_session)
                                            .setMessage(R.string.message_joining_existing_session);
                                }
                                // Both buttons share joinClickListener, which acts only on the
                                // positive button and reads selectedIndex when it is pressed, not
                                // when the dialog opened.
                                joinDialogBuilder.setPositiveButton(R.string.join,
                                                                    joinClickListener)
                                        .setNegativeButton(R.string.donot_join,
                                                           joinClickListener);

                                joinDialog = joinDialogBuilder.create();
                                joinDialog.show();
                                // The message view exists only after show(), so the font is set
                                // after that call.
                                TextView messageTV = joinDialog.findViewById(android.R.id.message);
                                messageTV.setTypeface(ResourcesCompat.getFont(getContext(), R.font.avenir_medium));
                            }

                        }
                        return;
                    }
                    else // multiroom devices and Vestel TVs choose the connection type
                    {
                        if(optionsDialog != null && optionsDialog.isShowing())
                        {
                            return;
                        }

                        // A plain Dialog built from the connection-type layout. Its two buttons
                        // lead to pairWithInputSource with forceXPressFlag false or true.
                        optionsDialog = new Dialog(getActivity());

                        ConnectionTypeSelectionBinding contentLayoutBinding = ConnectionTypeSelectionBinding.inflate(getLayoutInflater());
                        View buttonLayout = contentLayoutBinding.getRoot();
                        optionsDialog.setContentView(buttonLayout);

                        contentLayoutBinding.buttonAllDevices.setOnClickListener(this::onCancelOptionClick);
                        contentLayoutBinding.buttonHeadphonesOnly.setOnClickListener(this::onJoinOptionClick);
                        optionsDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Pairs with the current input source and forceXPressFlag false. Nothing is unpaired first.
     */
    private void onCancelOptionClick(View v)
    {
        optionsDialog.dismiss();
        pairWithInputSource(false, false);
    }

    /**
     * Pairs with forceXPressFlag true. If the source already has three or more devices, it first
     * unpairs nonHeadphoneDeviceID and waits 500 ms. If there is no such device, it shows the full
     * toast but still sends the pairing request.
     */
    private void onJoinOptionClick(View v)
    {
        optionsDialog.dismiss();

        // The bounds check covers a list that shrank while the dialog was open;
        // pairWithInputSource checks the index again.
        if(selectedIndex < deviceList.size() && deviceList.get(selectedIndex).connectedDevices >= 3)
        {
            // still have a non headphone device available to remove
            if(deviceList.get(selectedIndex).nonHeadphoneDeviceID != 0)
            {
                requestUnpairing(deviceList.get(selectedIndex).deviceID,
                                deviceList.get(selectedIndex).nonHeadphoneDeviceID);
                SystemClock.sleep(500);
            }
            else
            {
                Toast.makeText(getContext(),
                               getString(R.string.connection_full),
                               Toast.LENGTH_SHORT).show();
            }
        }
        pairWithInputSource(false, true);
    }

    /**
     * Navigates to the Wi-Fi-off screen when the active network is not of type Wi-Fi; otherwise it
     * restarts the 30 s empty-list check. No active network at all also counts as not connected.
     */
    @Override
    public void onResume()
    {
        Logger.debug(packageName, "onResume called");
        super.onResume();

        ConnectivityManager cManager = (ConnectivityManager) getActivity().getApplicationContext()
                                                                              .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cManager.getActiveNetworkInfo();
        boolean isWifiConnected = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;

        if(!isWifiConnected)
        {
            navigator.setDestination(R.id.wifiOffFragment);
            return;
        }

        // Cancelling first keeps at most one check pending across repeated resumes.
        if(searchTimer != null)
        {
            searchTimer.cancel();
        }

        searchTimer = new Timer();
        searchTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // After 30 000 ms (30 s) with an empty list, searching becomes true. refreshList,
                // on the UI thread, then shows "no source devices" with the refresh icon.
                if(isAdded() && deviceList.size() == 0)
                {
                    // searching is written here on the Timer's background thread, while
                    // refreshList reads it on the main thread.
                    searching = true;
                    getActivity().runOnUiThread(DeviceListFragment.this::refreshList);
                }
            }
        }, 30000);
    }

    /**
     * The cast throws ClassCastException when the host activity does not implement
     * SearchCallbacks.
     */
    @Override
    public void onAttach(Activity activity)
    {
        Logger.debug(packageName, "onAttach called");
        super.onAttach(activity);

        searchCallbacks = (SearchCallbacks) activity;
    }

    /**
     * Runs from the refresh icon. It clears the timed-out state, restarts the same 30 s empty-list
     * check that onResume starts, and broadcasts the unpair-from-user action.
     */
    private void searchAgain()
    {
        searching = false;
        headerBinding.icRefresh.setVisibility(View.GONE);

        if(searchTimer != null)
        {
            searchTimer.cancel();
        }

        searchTimer = new Timer();
        searchTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if(isAdded() && deviceList.size() == 0)
                {
                    searching = true;
                    getActivity().runOnUiThread(DeviceListFragment.this::refreshList);
                }
            }
        }, 30000);

        Logger.debug(packageName, "transition - search again");

        Intent intent = new Intent("com.solrovia.headfi.ACTION_UNPAIR_FROM_USER");
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(packageName);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Never forces the flag. The boolean only decides whether a device with several input sources
     * shows the chooser.
     */
    private void requestPairing(boolean askInputSource)
    {
        pairWithInputSource(askInputSource, false);
    }

    /**
     * Keeps its own list, which refreshList fills. Item IDs are row positions, so they change
     * whenever the list is re-sorted.
     */
    private class DeviceAdapter extends BaseAdapter
    {
        private ArrayList<DeviceInfo> devices;
        private LayoutInflater inflater;

        public DeviceAdapter(Context context)
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            devices = new ArrayList<>();
        }

        public void addDevice(DeviceInfo d)
        {
            devices.add(d);
        }

        public void clearDevices()
        {
            devices.clear();
        }

        @Override
        public int getCount()
        {
            return devices.size();
        }

        @Override
        public Object getItem(int position)
        {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Uses one of two row layouts: one with a description line for rows that cannot be
         * selected, and one without it otherwise. A recycled view is reused only when its layout
         * matches the kind needed, which is told apart by whether holder.description is null.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            ViewHolder holder;
            // A row cannot be selected when it is stereo-paired, updating or below the version
            // threshold, or when it is full by the same test as onListItemClick but without that
            // method's multiroom exception.
            boolean notSelectable = (devices.get(position).stereoPair != 0)
                                                                             || (devices.get(position).updateState != 0)
                                                                             || (devices.get(position).capVersion.compareTo("4.6.0.025") < 0);

            if((devices.get(position).connectedDevices >= 3
                                                     && ((devices.get(position).redist & 0x40000000000L) == 0
                                                                                    || devices.get(position).headphoneCount > 0)))
            {
                notSelectable = true;
            }

            if(view == null)
            {
                holder = new ViewHolder();

                if(notSelectable)
                {
                    view = inflater.inflate(R.layout.list_item_source_device_selection_with_description, null);

                    holder.description = view.findViewById(R.id.speakerDescription);
                }
                else
                {
                    view = inflater.inflate(R.layout.list_item_source_device_selection, null);
                }

                holder.name = view.findViewById(R.id.speakerNameText);
                holder.icon = view.findViewById(R.id.speakerIcon);

                view.setTag(holder);
            }
            else
            {
                // A tag that is not a ViewHolder makes the cast throw, and the catch below then
                // builds a new row.
                try
                {
                    holder = (ViewHolder) view.getTag();

                    // Example: a recycled selectable row (description null) that must now show a
                    // full device gets a new description layout instead.
                    if((holder.description == null && notSelectable) || (holder.description != null && !notSelectable))
                    {
                        holder = new ViewHolder();
                        if(notSelectable)
                        {
                            view = inflater.inflate(R.layout.list_item_source_device_selection_with_description, null);

                            holder.description = view.findViewById(R.id.speakerDescription);
                        }
                        else
                        {
                            view = inflater.inflate(R.layout.list_item_source_device_selection, null);
                        }
                        holder.name = view.findViewById(R.id.speakerNameText);
                        holder.icon = view.findViewById(R.id.speakerIcon);

                        view.setTag(holder);
                    }
                }
                catch(Exception e)
                {
                    Logger.error(packageName, "Exception retrieving ViewHolder from convertView.getTag()! Recreating view! Exception was " + e);

                    holder = new ViewHolder();

                    view = inflater.inflate(R.layout.list_item_source_device_selection_with_description, null);

                    if(notSelectable)
                    {
                        holder.description = view.findViewById(R.id.speakerDescription);
                    }

                    holder.name = view.findViewById(R.id.speakerNameText);
                    holder.icon = view.findViewById(R.id.speakerIcon);
                }
                // Also stores the holder built in the catch path, which does not set the tag
                // itself.
                view.setTag(holder);
            }

            // Passed to the icon mapper. It is set for selectable rows that have nothing paired
            // and nothing connected.
            boolean idle = false;

            if(devices.get(position).deviceID < 0)
            {
                // Names go through Html.fromHtml, so markup and entities in a device name are
                // rendered rather than shown literally.
                holder.name.setText(Html.fromHtml(devices.get(position).deviceName + " - not available"));
                holder.name.setEnabled(false);
                // Unavailable rows are disabled and dimmed to 40% opacity. The else branch resets
                // both because a recycled view may still carry them.
                holder.name.setAlpha(0.4f);
            }
            else
            {
                holder.name.setText(Html.fromHtml(devices.get(position).deviceName));
                holder.name.setEnabled(true);
                holder.name.setAlpha(1f);
            }

            // Colors cycle by row position. For example, with 5 colors, row 7 uses 7 % 5 = index
            // 2.
            int iconColor = SpeakerIconMapper.iconColors.get(position % SpeakerIconMapper.iconColors.size());

            if(notSelectable)
            {
                // The reasons are checked in a different order from onListItemClick: here full
                // comes before stereo pair. So a full, stereo-paired, non-multiroom device reads
                // connection_full in the row, but a click on it shows break_the_stereo_pair.
                if((devices.get(position).connectedDevices >= 3
                                                         && ((devices.get(position).redist & 0x40000000000L) == 0
                                                                                        || devices.get(position).headphoneCount > 0)))
                {
                    holder.description.setText(R.string.connection_full);
                    holder.name.setTextColor(getResources().getColor(R.color.modular_speaker_option_icon_disabled_color));
                }
                else if(devices.get(position).stereoPair != 0)
                {
                    holder.description.setText(R.string.break_the_stereo_pair);
                    holder.name.setTextColor(getResources().getColor(R.color.modular_speaker_option_icon_disabled_color));
                }
                else if(devices.get(position).updateState != 0) // in upgrading
                {
                    holder.description.setText(R.string.update_in_progress);
                    holder.name.setTextColor(getResources().getColor(R.color.modular_speaker_option_icon_disabled_color));
                }
                else if(devices.get(position).capVersion.compareTo("4.6.0.025") >= 0)
                {
                    idle = true;
                }
                else
                {
                    holder.description.setText(R.string.update_required);
                    holder.name.setTextColor(getResources().getColor(R.color.modular_speaker_option_icon_disabled_color));
                }
            }
            else if(devices.get(position).paired <= 0 && devices.get(position).connectedDevices <= 0)
            {
                idle = true;
            }

            Drawable drawable = iconProvider.getIcon(devices.get(position),
                                                     idle,
                                                     iconColor);
            holder.icon.setImageDrawable(drawable);

            if(devices.size() == 0)
            {
                Logger.error(packageName, "mDevice size 0!!!");
            }

            return view;
        }

        public class ViewHolder
        {
            public TextView name;
            public TextView description;
            public ImageView icon;
        }
    }

    // Called when the observed device list changes.
    private void updateDeviceList(List<DeviceInfo> list)
    {
        /*
         * Rebuild the deviceList from list, keeping only the first member of each stereo pair.
         */
        synchronized(deviceList)
        {
            deviceList.clear();
            if(list != null)
            {
                for(DeviceInfo listDevice : list)
                {
                    boolean duplicate = false;

                    // Entries with this bit are dropped before any other check.
                    if((listDevice.redist & 0x1000000000000L) > 0)
                    {
                        continue;
                    }

                    // An entry whose multiChannelName matches any entry already kept is dropped,
                    // so a stereo pair shows as one row. The comparison covers every kept entry,
                    // not only other pair members.
                    if(listDevice.stereoPair != 0)
                    {
                        for(int j = 0; j < deviceList.size(); j++)
                        {
                            if(listDevice.multiChannelName.equals(deviceList.get(j).multiChannelName))
                            { // already listed
                                duplicate = true;
                            }
                        }

                        // show only the name part before the '$' separator
                        String[] nameParts = listDevice.multiChannelName.split("\\$");
                        // Example: "Kitchen$L" becomes "Kitchen", and a name without '$' stays
                        // whole. The DeviceInfo object itself is changed, dropped duplicates
                        // included, so the change is visible to anything else that holds the
                        // observed list.
                        if(nameParts.length > 0)
                        {
                            listDevice.deviceName = nameParts[0];
                        }
                    }

                    if(!duplicate)
                    {
                        deviceList.add(listDevice);

                        // Matches by deviceID and replaces the proxy's paired device with this
                        // newer entry object.
                        if(listDevice.deviceID == proxy.getPairedDevice().deviceID)
                        {
                            /*
                             * keep the proxy's paired device in sync with the updated entry
                             */
                            proxy.setPairedDevice(listDevice);
                        }
                    }
                }
            }

            // Sorts case-insensitively by deviceName after the stereo names were shortened, so
            // "alpha" comes before "Beta".
            Collections.sort(deviceList, new Comparator<DeviceInfo>()
            {

                @Override
                public int compare(DeviceInfo first, DeviceInfo second)
                {
                    return first.deviceName.compareToIgnoreCase(second.deviceName);
                }
            });

            // selectedIndex follows the clicked device, or points past the end once it is gone.
            selectedIndex = deviceList.size();
            // If the same ID appears more than once, the last match wins.
            for(int i = 0; i < deviceList.size(); i++)
            {
                if(deviceList.get(i).deviceID == selectedDeviceID)
                {
                    selectedIndex = i;
                }
            }
        }

        // Called outside the lock; refreshList takes it again for the non-searching case.
        refreshList();
    }

    /**
     * Chooses the screen and refills the adapter. While searching, only an empty list changes
     * anything, switching to the no-devices state with the refresh icon. Otherwise an empty list
     * shows the search spinner, and a non-empty list is copied into the adapter and shown with its
     * scroll position kept.
     */
    private void refreshList()
    {
        // Timer tasks call this through runOnUiThread and can arrive after the fragment has been
        // detached.
        if(!isAdded())
        {
            return;
        }
        if(searching)
        {
            if(deviceList.size() == 0)
            {
                layoutBinding.listDescription.setText(R.string.no_source_devices);
                layoutBinding.searchingProgress.setVisibility(View.INVISIBLE);
                headerBinding.icRefresh.setVisibility(View.VISIBLE);
            }
            return;
        }
        else
        {
            synchronized(deviceList)
            {
                if(deviceList.size() == 0)
                {
                    layoutBinding.listDescription.setText(R.string.search_devices);
                    layoutBinding.searchingProgress.setVisibility(View.VISIBLE);
                    getListView().setVisibility(View.INVISIBLE);
                    layoutBinding.listHeaderDivider.setVisibility(View.INVISIBLE);
                    return;
                }
                else if(adapter != null)
                {
                    // The scroll position is saved as the first visible row and its top offset,
                    // then restored after the refill. For example, row 4 scrolled 12 px up gives
                    // index 4 and top -12.
                    int index = 0;
                    int top = 0;
                    try
                    {
                        ListView listView = getListView();

                        index = listView.getFirstVisiblePosition();

                        View listViewItem = listView.getChildAt(0);

                        if(listViewItem != null)
                        {
                            top = listViewItem.getTop();
                        }
                    }
                    catch(IllegalStateException e)
                    {
                        Logger.error(packageName, "can not get listview.");
                    }

                    layoutBinding.searchingProgress.setVisibility(View.INVISIBLE);
                    layoutBinding.listDescription.setText(R.string.select_source_description);
                    // The adapter's list is replaced as a whole, and notifyDataSetChanged then
                    // redraws every row.
                    adapter.clearDevices();
                    if(deviceList.size() > 0)
                    {
                        for(int i = 0; i < deviceList.size(); i++)
                        {
                            adapter.addDevice(deviceList.get(i));
                        }
                    }
                    adapter.notifyDataSetChanged();

                    try
                    {
                        ListView listView = getListView();
                        listView.setSelectionFromTop(index, top);

                        //- disable all visible list item views
                        for(int i = 0; i < deviceList.size(); i++)
                        {
                            View v = listView.getChildAt(i);
                            if(v != null)
                            {
                                v.setEnabled(false);
                            }
                        }
                    }
                    catch(IllegalStateException e)
                    {
                        Logger.error(packageName, "can not get listview.");
                    }
                }
            }
        }

        // Reached for a non-empty list and when adapter is null; the empty and searching cases
        // returned earlier.
        getListView().setVisibility(View.VISIBLE);
        layoutBinding.listHeaderDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Runs under the deviceList lock. It asks proxy for the selected device's input sources, then
     * either pairs at once (one source, or no chooser requested) or shows a chooser whose item
     * click pairs with the chosen source. forceXPressFlag is passed to proxy.requestPairing
     * unchanged.
     */
    private void pairWithInputSource(final boolean askInputSource, final boolean forceXPressFlag)
    {
        synchronized(deviceList)
        {
            // The clicked device may have left the list since the click, so selectedIndex can now be
            // past the end. If it is, the request is dropped.
            if(selectedIndex >= deviceList.size())
            {
                Logger.error(packageName,
                    "The device list is updated. The selected index is no longer available. Cancelling the pairing request...");
                return;
            }

            // showPairingError and the connect-timeout toast read the device name from
            // proxy.getPairedDevice(), so it is set before the request.
            proxy.setPairedDevice(deviceList.get(selectedIndex));
            String allowedInputSources = proxy.requestInputSources(deviceList.get(selectedIndex).deviceID);
            Logger.debug(packageName, "available input sources on source device = " + allowedInputSources);
            if(allowedInputSources == null)
            {
                allowedInputSources = "";
            }

            // split input sources into a string array
            inputSources = allowedInputSources.split(",");

            // if after splitting the string, the length is zero, there is no avaliable input source on the source device.
            if(inputSources.length == 0 || allowedInputSources.length() == 0)
            {
                // Splitting an empty string gives one empty element, so the length check on
                // allowedInputSources is what detects that no sources exist. For example, null
                // becomes "", which splits to {""} of length 1.
                Toast.makeText(getContext(),
                               Html.fromHtml(deviceList.get(selectedIndex).deviceName + " "
                                                                               + getString(R.string.failed_to_get_inputsources)),
                               Toast.LENGTH_SHORT).show();
                return;
            }
            proxy.setNumInputSources(inputSources.length);      //- set number of visible input sources

            // Stays 0 when the device's currentInputSource is not in the list; if it matches
            // several entries, the last one wins. For example, sources "A,B,C" with current "B"
            // give 1.
            int currentInputSourceIndex = 0;
            for(int i = 0; i < inputSources.length; i++)
            {
                if(inputSources[i].equals(deviceList.get(selectedIndex).currentInputSource))
                {
                    currentInputSourceIndex = i;
                }
            }

            // single input source or no selection requested
            if(inputSources.length == 1 || !askInputSource)
            {
                // startConnecting runs before the request, so searching is already true and the
                // connect timeout is armed by the time proxy.requestPairing returns.
                startConnecting(selectedIndex);
                String selectedInputSource;
                if(askInputSource)
                { // the only available input source
                    selectedInputSource = inputSources[0];
                }
                else
                { // keep the current input source
                    selectedInputSource = inputSources[currentInputSourceIndex];
                }
                // Negative return values are errors; showPairingError gives -4 and -5 their own
                // messages.
                int error = proxy.requestPairing(deviceList.get(selectedIndex).deviceID, selectedInputSource, forceXPressFlag);
                if(error < 0)
                {
                    searchCallbacks.setSearching(false);
                    showPairingError(error);
                    // Replaces the 30 s connect timeout from startConnecting with an immediate
                    // reset, so no timeout toast follows the error toast. The reset clears
                    // searching on the UI thread and starts a new 30 s empty-list check; unlike
                    // the one in onResume, that check does not call refreshList.
                    if(pairingTimer != null)
                    {
                        pairingTimer.cancel();
                    }

                    pairingTimer = new Timer();
                    pairingTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    searching = false;

                                    if(searchTimer != null)
                                    {
                                        searchTimer.cancel();
                                    }

                                    searchTimer = new Timer();

                                    searchTimer.schedule(new TimerTask()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if(isAdded() && deviceList.size() == 0)
                                            {
                                                searching = true;
                                            }
                                        }
                                    }, 30000);
                                }
                            });
                        }
                    }, 0);
                }

                return;
            }

            // Only one chooser is shown at a time: an open one is dismissed before the new one is
            // built.
            if(inputSourceDialog != null && inputSourceDialog.isShowing())
            {
                inputSourceDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select Input Source");
            builder.setItems(inputSources, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int item)
                {
                    // The connecting state starts only when an item is picked; cancelling the
                    // chooser never calls startConnecting.
                    startConnecting(selectedIndex);

                    // The request below uses selectedDeviceID rather than selectedIndex, so a list
                    // rebuild while the chooser is open cannot send it to a different row.
                    Logger.debug(packageName, "selected: " + inputSources[item]);

                    // handle what happens when a selection is made
                    int error = proxy.requestPairing(selectedDeviceID, inputSources[item], forceXPressFlag);
                    if(error < 0)
                    {
                        searchCallbacks.setSearching(false);
                        showPairingError(error);
                        if(pairingTimer != null)
                        {
                            pairingTimer.cancel();
                        }

                        pairingTimer = new Timer();
                        pairingTimer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        searching = false;

                                        if(searchTimer != null)
                                        {
                                            searchTimer.cancel();
                                        }

                                        searchTimer = new Timer();

                                        searchTimer.schedule(new TimerTask()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if(isAdded() && deviceList.size() == 0)
                                                {
                                                    searching = true;
                                                }
                                            }
                                        }, 30000);
                                    }
                                });
                            }
                        }, 0);
                    }
                    inputSourceDialog.dismiss();
                }
            });

            // when the dialog is cancelled, restart the search timeout
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Runs only when the dialog is cancelled, for example by back press or an
                    // outside touch; dismiss() from onPause or the item click does not call it. It
                    // tells the host that searching stopped and schedules the same immediate reset
                    // as a failed request, cancelling whatever pairingTimer held.
                    searchCallbacks.setSearching(false);

                    if(pairingTimer != null)
                    {
                        pairingTimer.cancel();
                    }

                    pairingTimer = new Timer();
                    pairingTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    searching = false;

                                    if(searchTimer != null)
                                    {
                                        searchTimer.cancel();
                                    }

                                    searchTimer = new Timer();

                                    searchTimer.schedule(new TimerTask()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if(isAdded() && deviceList.size() == 0)
                                            {
                                                searching = true;
                                            }
                                        }
                                    }, 30000);
                                }
                            });
                        }
                    }, 0);

                }
            });
            inputSourceDialog = builder.create();
            inputSourceDialog.show();
        }
    }

    /**
     * Asks proxy to unpair nonHeadphoneDeviceID from the source device, with a hold-off value of
     * 3. Both callers then sleep 500 ms before pairing.
     */
    private void requestUnpairing(long sourceDeviceID, long nonHeadphoneDeviceID)
    {
        int holdOffTime = 3;
        proxy.requestUnpairingPlayFiDevice(sourceDeviceID, nonHeadphoneDeviceID, true, holdOffTime);
    }

    /**
     * Builds the toast from the name of proxy.getPairedDevice(), which pairWithInputSource set
     * just before the request. -5 shows cleaning_up without the unable_to_connect prefix, -4 adds
     * ": " and connection_full, and any other code shows the prefix and the name only. For
     * example, -4 with device "Den" reads "<unable_to_connect> Den: <connection_full>".
     */
    private void showPairingError(int errorCode)
    {
        String errMsg = getString(R.string.unable_to_connect) + " ";
        switch(errorCode)
        {
            case -5:
                Toast.makeText(getContext(), Html.fromHtml(proxy.getPairedDevice().deviceName + " " + getString(R.string.cleaning_up)), Toast.LENGTH_SHORT)
                        .show();
                break;
            case -4:
                errMsg = errMsg + proxy.getPairedDevice().deviceName + ": " + getString(R.string.connection_full);
                Toast.makeText(getContext(), Html.fromHtml(errMsg), Toast.LENGTH_SHORT).show();
                break;
            default:
                errMsg += proxy.getPairedDevice().deviceName;
                Toast.makeText(getContext(), Html.fromHtml(errMsg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows "connecting to <name>" with the spinner and hides the list, sets searching, and arms a
     * 30 s timeout. If nothing cancels or replaces pairingTimer first, the timeout shows
     * unable_to_connect with the paired device's name, clears searching and restarts the
     * empty-list check.
     */
    void startConnecting(int index)
    {
        String connectingName = "...";
        // An index outside the list leaves the placeholder "..." as the name.
        if(index >= 0 && index < deviceList.size())
        {
            connectingName = deviceList.get(index).deviceName;
        }
        // Setting searching here makes onListItemClick and the join dialog ignore further clicks until a timer
        // resets it.
        searching = true;

        layoutBinding.listDescription.setText(Html.fromHtml(getString(R.string.connecting_to) + " " + connectingName));
        layoutBinding.searchingProgress.setVisibility(View.VISIBLE);

        getListView().setVisibility(View.INVISIBLE);
        layoutBinding.listHeaderDivider.setVisibility(View.INVISIBLE);
        if(pairingTimer != null)
        {
            pairingTimer.cancel();
        }

        pairingTimer = new Timer();

        pairingTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getContext(),
                                       Html.fromHtml(getString(R.string.unable_to_connect) + " " + proxy.getPairedDevice().deviceName),
                                       Toast.LENGTH_SHORT).show();
                        searching = false;

                        if(searchTimer != null)
                        {
                            searchTimer.cancel();
                        }

                        searchTimer = new Timer();

                        searchTimer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                if(isAdded() && deviceList.size() == 0)
                                {
                                    searching = true;
                                }
                            }
                        }, 30000);
                    }
                });
            }
        }, 30000);
    }

    /**
     * Interface SearchCallbacks defines the communication contract between DeviceListFragment and the activity that hosts it.
     */
    public interface SearchCallbacks
    {
        /**
         * Called with true after a pairing request from the direct and join paths, and with false
         * on pause, on destroy, after a failed request and when the chooser is cancelled.
         */
        void setSearching(boolean isSearching);
    }
}
