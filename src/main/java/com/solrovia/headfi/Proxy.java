/*
 * Wraps a native proxy library for pairing with remote devices, device discovery and input-source
 * control, and receives state updates through its public methods. start makes and saves a device
 * ID if none exists, sets mbProxyRunning, and calls the native startProxy with the shared direct
 * buffer, the device name and the Player's additional DSP delay. The flag is cleared when
 * startProxy returns, so pairingStatusUpdate acts only while that call is running. Pairing changes
 * go to the PairingListener, device lists go to UiState, and stored device entries are saved in
 * preferences as one string joined by DELIMITER.
 */
package com.solrovia.headfi;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class Proxy
{
    /**
     * These values are compared with the pairingState argument of pairingStatusUpdate; the initial
     * state is UNPAIRED.
     */
    public static final int UNPAIRED = 1;
    public static final int PAIRED = 0;
    public static final int DEFAULT_CANCEL_NEGOTIATION_TIMEOUT = 3;

    private static final String TAG = "Proxy";
    private static final int MAX_PCM_FRAME_SIZE_BYTES = 8192;
    private static final int BUFFER_SIZE = 1310720;
    /**
     * Separator placed after every stored device entry by saveSettings and used for splitting in
     * loadSettings and getDeviceName.
     */
    final private String DELIMITER = "123PLAYFIATV123";

    Context mContext;
    UiState mRepository;

    int mPairingState = UNPAIRED;
    boolean mbPlaying = false;

    /**
     * Passed to startProxy so native code has a direct buffer of 8192 bytes.
     */
    ByteBuffer mData = ByteBuffer.allocateDirect(MAX_PCM_FRAME_SIZE_BYTES);
    boolean mbProxyRunning = false;

    /**
     * Network values passed to startProxy; they are set through setRcnInfo before start.
     */
    String mRcnSsid = "";
    String mRcnKey = "";
    String mRcnSecurityType = "";

    PairingListener mPairingListener = null;
    VolumeUpdateListener mVolumeUpdateListener = null;

    InetAddress mIPAddress;
    /**
     * Reset to a fresh DeviceInfo on unpairing.
     */
    DeviceInfo mPairedDevice = new DeviceInfo();

    Player mPlayer;
    AudioTrack at;

    /**
     * Used by checkSampleRate only to detect a change of rate.
     */
    int mSampleRate = 48000;
    int mNumInputSources;

    int count = 0;
    int totalproduced = 0;

    long[] delays = new long[5000];
    /**
     * delayslot, ds500, totalpackets and delayCount are reset here and on every
     * pairingStatusUpdate.
     */
    long[] delayslot = new long[50];

    long ds500;
    long totalpackets;
    int delayCount;

    static {
        System.loadLibrary("proxy");
    }

    public interface PairingListener
    {
        void onPaired();
        void onUnpaired();
    }

    public interface VolumeUpdateListener
    {
    }

    public native
        int clearAllDevices();

    public native
        int unpair();

    public native boolean negotiateCancel(
            String ipAddress,
            String deviceName,
            String modelName,
            String modelNumber,
            String macAddress,
            String serialNumber,
            boolean checkMac,
            int macBytesToCheck);

    public native
            boolean requestUnpairing(
        long deviceID,
        boolean keepUnpaired,
        int holdOffTime
    );

    public native
            boolean requestUnpairingPlayFiDevice(
        long sourceDeviceID,
        long deviceID,
        boolean keepUnpaired,
        int holdOffTime
    );

    public native
            int requestPairing(
        long deviceID,
        String remoteName,
        boolean keepUnpaired
    );

    public native int requestInputSourceChange(
            long deviceId,
            String sourceId);

    public native String requestInputSources(
            long deviceId);

    public native Object[] getSourceMetadata();

    /**
     * Receives the stored additional delay as additional_delay; the call returns only when the
     * proxy stops.
     */
    public native int startProxy(
        ByteBuffer buff,
        String deviceName,
        String deviceId,
        String interfaceName,
        int additional_delay,
        String ssid,
        String key,
        String securityType
    );

    public Proxy(Context context, UiState uiState) {
        mContext = context;
        mRepository = uiState;
        Arrays.fill(delayslot, 0);
        ds500 = 0;
        totalpackets = 0;
        delayCount  = 0;
    }

    public void setPairingListener(PairingListener listener) {
        mPairingListener = listener;
    }

    public void setVolumeUpdateListener(VolumeUpdateListener listener) {
        mVolumeUpdateListener = listener;
    }

    public void setPairedDevice(DeviceInfo device) {
        mPairedDevice = device;
    }

    public DeviceInfo getPairedDevice() {
        return mPairedDevice;
    }

    public void setPlayer(Player player) {
        mPlayer = player;
    }

    public void setRcnInfo(String ssid, String key, String securityType) {
        mRcnSsid = ssid;
        mRcnKey = key;
        mRcnSecurityType = securityType;
    }

    public String getDeviceName() {
        SharedPreferences settings = mContext.getSharedPreferences(
                "com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);

        // Stored device entries, if any, override the generated name.
        String modelName = settings.getString("com.solrovia.playfi.tv.DEVICE_INFO", null);
        if (modelName == null) {
            String deviceID = settings.getString("com.solrovia.headfi.DEVICEID", "");
            // Needs a device ID of at least four characters; start stores 12. Example: ID ending
            // "3f9a" gives "[Headphone] <maker> <model> 3f9a".
            modelName = "[Headphone] " + Build.MANUFACTURER + " " + Build.MODEL + " " + deviceID.substring(deviceID.length() - 4);
        } else {
            // Takes the second entry: stored "aXbX" with separator X splits into ["a","b"] and
            // gives "b".
            modelName = modelName.split(DELIMITER)[1];
        }

        return modelName;
    }

    public boolean isPaired() {
        return mPairingState == PAIRED;
    }

    public boolean isProxyRunning() {
        return mbProxyRunning;
    }

    public void pairingStatusUpdate(int pairingState, String hostAddr, String sourceGuid)
    {
        Logger.debug(TAG, "pairingStatusUpdate " + " - " + pairingState + ", hostAddr = " + hostAddr);
        // Statistics are reset before the running check, so an update arriving while the proxy is
        // stopped still clears them.
        Arrays.fill(delayslot, 0);
        ds500 = 0;
        totalpackets = 0;
        delayCount  = 0;
        if (!mbProxyRunning) {
            Logger.debug(TAG, "pairingStatusUpdate" + " - proxy is not running");
            return;
        }

        // Repeated reports of the same state are dropped, so listeners fire only on a change.
        if (mPairingState == pairingState) {
            return;
        } else {
            mPairingState = pairingState;
        }

        if (pairingState == PAIRED) {
            // With no listener the method returns before the host address is recorded.
            if (mPairingListener == null) return;
            mPairingListener.onPaired();

            // The host address is stored only for a paired device whose deviceID is 0, and a null
            // hostAddr keeps the previous address.
            if (mPairedDevice.deviceID == 0) {
                if(hostAddr != null)
                    mPairedDevice.IPAddress = hostAddr;

                Logger.debug(TAG, "setHostAddr = " + mPairedDevice.IPAddress);
            }
        }
        else if (pairingState == UNPAIRED) {
            // A new object replaces the old one, so earlier holders of the paired device keep the
            // stale copy.
            mPairedDevice = new DeviceInfo();
            if(mPairingListener != null) {
                mPairingListener.onUnpaired();
            }
        } else {
            Logger.debug(TAG, "unknown pairing state - " + pairingState);
        }
    }

    public int unpairFromHeadFi() {
        return unpair();
    }

    public void volumeUpdate(int newVolume)
    {
    }

    private void checkSampleRate(int sampleRate)
    {
        // Returns early when the rate is unchanged, so the track is rebuilt only on a real change.
        if(mSampleRate == sampleRate)
            return;
        mSampleRate = sampleRate;

        int bufSize = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        boolean isPlaying = false;
        // Notes whether the old track was playing before releasing it, so the new track can resume
        // the same state.
        if(at != null)
        {
            if(at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                isPlaying = true;

            at.stop();
            at.release();
        }

        // Example: a change from 48000 to 44100 builds a new stereo 16-bit track with the minimum
        // buffer for 44100.
        at = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
        Logger.debug(TAG, "getMinBufferSize - " + bufSize);

        if(at == null)
        {
            Logger.debug(TAG, "audio track is not initialised");
        }
        else if (isPlaying) {
            at.play();
        }
    }

    public void bufferUpdate(int bufferSize, int sampleRate, int numChannels, long timeStamp, int playMode)
    {
    }

    public void debugLog(int level, String tag, String message)
    {
        // Levels 0-3 log as error, 4-5 as warn and 6 as info; every other value, including
        // negatives, logs as debug.
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 3:
                Logger.error(tag, message);
                break;

            case 4:
            case 5:
                Logger.warn(tag, message);
                break;

            case 6:
                Logger.info(tag, message);
                break;

            default:
                Logger.debug(tag, message);
                break;
        }
    }

    public void deviceListUpdate(int updateId, DeviceInfo[] deviceList) {
        for (DeviceInfo device : deviceList) {
            // For entries with this bit set, a positive connectedDevices is lowered by one; the
            // array elements are changed in place.
            if ((device.redist & 0x8000000L) > 0 && device.connectedDevices > 0) {
                --device.connectedDevices;
            }
        }

        // The list view is backed by the same array, so UiState sees the adjusted entries.
        mRepository.setDevices(Arrays.asList(deviceList));
    }

    public void start(String interfaceName) {
        Logger.debug(TAG, "Proxy is running = " + mbProxyRunning);
        SharedPreferences settings = mContext.getSharedPreferences(
                "com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);
        String deviceId = settings.getString("com.solrovia.headfi.DEVICEID", "");
        if (deviceId == "") {
            UUID uuid = UUID.randomUUID();
            String uuidStr = uuid.toString();
            // A UUID string has 36 characters; the last 12 are its final hex group, which becomes
            // the saved device ID.
            deviceId = uuidStr.substring(uuidStr.length() - 12, uuidStr.length());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("com.solrovia.headfi.DEVICEID", deviceId);
            editor.commit();
            Logger.debug(TAG, "UUID = " + uuidStr);
        }

        // While startProxy runs, a second start only refreshes the device ID and returns.
        if(!mbProxyRunning) {
            mbProxyRunning = true;

            try {
                String modelName = getDeviceName();

                // mPlayer must be set through setPlayer first; otherwise the exception is caught
                // below and startProxy is never called.
                Logger.debug(TAG, "DSP = " + mPlayer.getAdditionalDelay());
                Logger.debug(TAG, "dID = " + deviceId);
                Logger.debug(TAG, "ssid = " + mRcnSsid + ", key = " + (mRcnKey == null ? "null" : "****")
                        + ", type = " + mRcnSecurityType);
                startProxy(mData, modelName, deviceId, interfaceName,
                        mPlayer.getAdditionalDelay(), mRcnSsid, mRcnKey, mRcnSecurityType);
            }catch(Exception e) {
                e.printStackTrace();
            }

            // Cleared after startProxy returns or throws, which ends the window in which
            // pairingStatusUpdate acts.
            mbProxyRunning = false;
        }
    }

    public String[] loadSettings()
    {
        SharedPreferences preferences = mContext.getSharedPreferences(
                "com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);
        String storedDeviceInfo = preferences.getString("com.solrovia.playfi.tv.DEVICE_INFO", null);

        if (storedDeviceInfo != null) {
            // Entries written by saveSettings end with the separator, and split drops the trailing
            // empty field.
            return storedDeviceInfo.split(DELIMITER);
        } else {
            // With nothing stored, callers receive a single empty string instead of an empty
            // array.
            storedDeviceInfo = "";
            return new String[] {storedDeviceInfo};
        }

    }

    public void saveSettings(String[] storedDevices) {
        StringBuilder combinedString = new StringBuilder();
        for(int num = 0; num < storedDevices.length; num++){
            combinedString.append(storedDevices[num]);
            // The separator follows every entry, including the last.
            combinedString.append(DELIMITER);
        }

        SharedPreferences preferences = mContext.getSharedPreferences(
                "com.solrovia.headfi.HEADFI_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.solrovia.playfi.tv.DEVICE_INFO", combinedString.toString());
        editor.commit();
    }

    public void TVMRClientUpdate(String ipList) {
        Logger.error(TAG, ipList);
        // Splits a semicolon-separated list and only logs each address.
        String[] ipAddrs = ipList.split(";");
        for(String ipaddr : ipAddrs)
        {
            Logger.error(TAG, "ipaddr = " + ipaddr);
        }
    }

    public void setNumInputSources(int numInputSources) {
        mNumInputSources = numInputSources;
    }

    public int getNumInputSources() {
        return mNumInputSources;
    }

    public void setAdditionalDSPDelay(int delay) {
        Logger.debug(TAG, "setAdditionalDSPDelay = " + delay);

        // Player saves the value; startProxy reads it only when the proxy next starts.
        mPlayer.setAdditionalDSPDelay(delay);
    }
}
