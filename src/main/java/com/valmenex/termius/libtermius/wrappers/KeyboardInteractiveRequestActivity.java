/*
 * Drives the dialogs a remote-session connection needs: choosing a connection type, entering a
 * username, password, passphrase or keyboard-interactive answer, confirming a yes/no prompt, and
 * showing progress, logs, success or failure. Each launching or new intent is unpacked by
 * getParams into a ConnectionDialogInfo, which the view manager displays. Every button answer goes
 * back as an integer code, with an optional Bundle, through the ResultReceiver held in that info.
 * Alongside this, the activity reads one-time OATH codes from a hardware key over NFC or USB,
 * computes them for the current 30-second step and hands them to the view manager to fill in. Key
 * access handles derived from a password are kept in private shared preferences.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.model.SessionLabel;
import com.server.auditor.ssh.client.utils.EventBusHolder;
import com.server.auditor.ssh.client.yubikey.KeyHandleStore;
import com.server.auditor.ssh.client.yubikey.NfcNotAvailableDialog;
import com.server.auditor.ssh.client.yubikey.NfcOffDialog;
import com.server.auditor.ssh.client.yubikey.NfcOnDialog;
import com.server.auditor.ssh.client.yubikey.YubiKeyListener;
import com.server.auditor.ssh.client.yubikey.YubiKeyCode;
import com.server.auditor.ssh.client.yubikey.YubiKeyNeo;
import com.server.auditor.ssh.client.yubikey.exceptions.AppletMissingException;
import com.server.auditor.ssh.client.yubikey.exceptions.AppletSelectException;
import com.server.auditor.ssh.client.yubikey.exceptions.PasswordMissingException;
import com.server.auditor.ssh.client.yubikey.exceptions.UnsupportedAppletException;
import com.server.auditor.ssh.client.yubikey.oath.OathSession;
import com.server.auditor.ssh.client.yubikey.oath.usb.UsbConnectionFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import nordpol.android.AndroidCard;
import nordpol.android.OnDiscoveredTagListener;
import nordpol.android.TagDispatcher;

import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as its own key-event listener through mTotpListener and as the nordpol tag listener. One
 * instance shows one prompt at a time, and each new prompt intent replaces mConnectionDialogInfo
 * in place through onNewIntent.
 */
public class KeyboardInteractiveRequestActivity extends AppCompatActivity implements YubiKeyListener, OnDiscoveredTagListener {
    /**
     * Name of the private preferences file behind mKeyManager, which stores derived key access
     * handles by key id.
     */
    private static final String NEO_STORE = "NEO_STORE";

    /**
     * Broadcast action placed in the PendingIntent that is passed to UsbManager.requestPermission
     * when an attached device has no permission yet.
     */
    private static final String ACTION_USB_PERMISSION =
            "com.android.example.USB_PERMISSION";

    /**
     * Intent actions that getParams matches to decide which screen to show. An action that matches
     * none of them shows no new prompt after the delay, though the view manager still receives the
     * new dialog info.
     */
    public static final String ACTION_PROMPT_CONNECTION_TYPE = "action_prompt_connection_type";
    public static final String ACTION_PROMPT_USERNAME = "action_prompt_username";
    public static final String ACTION_PROMPT_PASSWORD = "action_prompt_password";
    public static final String ACTION_PROMPT_PASSPHRASE = "action_prompt_passphrase";
    public static final String ACTION_PROMPT_KEYBOARD_INTERACTIVE = "action_prompt_keyboard_interactive";
    public static final String ACTION_PROMPT_YES_NO = "action_prompt_yes_no";
    public static final String ACTION_PROMPT_HOST_CHAIN = "action_prompt_host_chain";
    public static final String ACTION_SHOW_CONNECTION_LOGS = "show_connection_logs";
    public static final String ACTION_SUCCESS = "action_success";
    public static final String ACTION_FAILED = "action_failed";
    public static final String ACTION_SIMPLY_BRING_TO_FRONT = "action_simply_bring_to_front";

    /**
     * onFailed treats a failure message equal to this like an empty one: the dialog closes instead
     * of showing error logs.
     */
    public static final String CANCELED_BY_USER_MESSAGE = "Canceled by user";

    /**
     * onActivityResult reacts only to results carrying this request code, and uses them to switch
     * the masked input between real letters and dots.
     */
    public static final int SHOW_PASS_REQUEST_CODE = 100;
    private long mStartTimestamp;

    /**
     * nordpol dispatcher that holds exclusive NFC from onResume to onPause and reports discovered
     * tags to tagDiscovered.
     */
    private TagDispatcher mTagDispatcher;
    /**
     * Set from the result of enableExclusiveNfc in every onResume and read by showEnableNFCDialog,
     * so the chosen dialog reflects the state at the last resume.
     */
    private boolean mIsNfcEnabled = false;
    private boolean mIsNfcAvailable = false;
    /**
     * True until the first onResume, so the launching intent is passed to the tag dispatcher only
     * once.
     */
    private boolean mReadOnResume = true;

    /**
     * Receives computed codes and missing-password events. It is assigned to this activity in
     * onCreate, and tagDiscovered does nothing while it is null.
     */
    private YubiKeyListener mTotpListener;
    private KeyHandleStore mKeyManager;
    /**
     * The prompt currently shown, rebuilt by each getParams call. Every button handler sends
     * through its resultReceiver, so it must be set before any listener fires.
     */
    private ConnectionDialogInfo mConnectionDialogInfo;
    private KeyboardInteractiveRequestViewManager mViewManager;

    /**
     * Last USB device that was attached or picked by tryGetCodesAgain. The detach receiver sets it
     * back to null.
     */
    private UsbDevice mConnectedUsbDevice;
    private BroadcastReceiver mUsbDetachReciever;
    private UsbManager mUsbManager;

    /**
     * Bundle keys read by getParams. A missing int defaults to -1 and a missing boolean to false.
     */
    public static final String EXTRA_CONNECTION = "extra_host_id";
    public static final String EXTRA_SESSION_ID = "extra_session_id";
    public static final String EXTRA_RESULT_HANDLER = "handler";
    public static final String CHAINING_HOST = "chaining_host";
    public static final String IS_TERMINAL_SESSION = "isTerminalSession";
    public static final String IS_SHOW_LOGS = "isShowLogs";
    public static final String HOST_CHAIN_SESSION_ID = "hostChainSessionId";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Set while an instance of this activity exists.
     */
    public static boolean sIsOpened = false;

    /**
     * Fallback prompt info that getParams uses when the incoming bundle carries no connection.
     */
    public static ConnectionDialogInfo sDialogInfo;

    /**
     * Hides the soft keyboard and the dialog, then finishes with the exit animation suppressed by
     * passing 0, 0. Only after that does it report to the receiver: code 9 when the user canceled
     * and 7 otherwise.
     */
    private void closeDialog(boolean isCanceled) {
        mViewManager.hideKeyboard(isCanceled, mConnectionDialogInfo.isTerminalSession);
        mViewManager.closeDialog();
        finish();
        overridePendingTransition(0, 0);

        if (isCanceled)
            mConnectionDialogInfo.resultReceiver.send(9, null);
        else
            mConnectionDialogInfo.resultReceiver.send(7, null);
    }

    /**
     * Parses one intent into mConnectionDialogInfo and picks the screen. Logs and success are
     * shown at once, and every other action is dispatched from a Handler after a delay of 0 or
     * 2000 ms. On a null intent or missing extras it only reports to Crashlytics and leaves the
     * current screen unchanged.
     */
    private void getParams(final Intent intent) {
        timber.log.Timber.d("--- getParams: " + intent, new Object[0]);

        if (intent == null) {
            Crashlytics.logException(new NullPointerException("Intent can't be null."));
            return;
        }

        // An intent with one of these actions is treated as carrying no prompt, so the activity
        // finishes and nothing else is parsed.
        if (ACTION_SIMPLY_BRING_TO_FRONT.equals(intent.getAction())
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                || UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            finish();
            return;
        }

        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            Crashlytics.logException(
                    new NullPointerException(
                            "Bundle can't be null. Action = " + getIntent().getAction()
                    )
            );
            return;
        }

        String action = intent.getAction();

        String message = bundle.getString(EXTRA_MESSAGE, "");
        boolean isTerminalSession = bundle.getBoolean(IS_TERMINAL_SESSION, false);
        boolean isShowLogs = bundle.getBoolean(IS_SHOW_LOGS, false);
        // A host-chain session id other than -1 marks the prompt as nested. For example, an id of
        // 5 gives isNested true, and a success then auto-closes nothing, because both success
        // branches below require isNested to be false.
        int isHostChainSessionId = bundle.getInt(HOST_CHAIN_SESSION_ID, -1);

        boolean isNested = isHostChainSessionId != -1;

        Connection dialogConnect = bundle.getParcelable(EXTRA_CONNECTION);
        int sessionId = bundle.getInt(EXTRA_SESSION_ID, -1);
        ResultReceiver receiver = bundle.getParcelable(EXTRA_RESULT_HANDLER);

        HostAppModel chainingHost = bundle.getParcelable(CHAINING_HOST);

        mConnectionDialogInfo = new ConnectionDialogInfo(
                dialogConnect, sessionId, chainingHost, action, message, isTerminalSession, isShowLogs, isNested, receiver
        );

        // When the bundle has no connection, the incomplete info is logged and replaced by the
        // static sDialogInfo, so the prompt shown comes from that fallback rather than from this
        // intent.
        if (dialogConnect == null) {
            Crashlytics.logException(
                    new NullPointerException("Bundle is corrupted; \nBundle = "
                            + bundle + "\n DialogInfo = " + mConnectionDialogInfo)
            );
            mConnectionDialogInfo = sDialogInfo;
        }

        mViewManager.setDialogInfo(mConnectionDialogInfo);

        // The log action shows the progress or log view at once, with no delay.
        if (ACTION_SHOW_CONNECTION_LOGS.equals(mConnectionDialogInfo.action)) {
            showProgressLayout();
        } else if (ACTION_SUCCESS.equals(mConnectionDialogInfo.action) && !mConnectionDialogInfo.isNested) {
            mViewManager.showConnected();
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            closeDialog(false);
                        }
                    },
                    1000
            );
        } else {
            long delay = 0;

            // While the connection log view is on screen, the next prompt appears 2000 ms later
            // instead of right away.
            if (mViewManager.isConnectionLogsShown()) {
                delay = 2000;
            }

            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // If the activity began finishing during the delay, the same intent is
                            // started again instead of being shown on the finishing instance.
                            if (isFinishing()) {
                                startActivity(intent);
                                return;
                            }

                            if (ACTION_PROMPT_CONNECTION_TYPE.equals(mConnectionDialogInfo.action)) {
                                timber.log.Timber.d("--- Show ConnectionType", new Object[0]);
                                showConnectionType();
                            } else if (ACTION_PROMPT_USERNAME.equals(mConnectionDialogInfo.action)) {
                                timber.log.Timber.d("--- Show UsernameRequest", new Object[0]);
                                showPromptUsername();
                            } else if (ACTION_PROMPT_PASSWORD.equals(mConnectionDialogInfo.action)) {
                                timber.log.Timber.d("--- Show PasswordRequest", new Object[0]);
                                showPromptPassword();
                            } else if (ACTION_PROMPT_PASSPHRASE.equals(mConnectionDialogInfo.action)) {
                                timber.log.Timber.d("--- Show PassphraseRequest", new Object[0]);
                                showPromptPassphrase();
                            } else if (ACTION_PROMPT_KEYBOARD_INTERACTIVE.equals(mConnectionDialogInfo.action)) {
                                timber.log.Timber.d("--- Show KeyboardInteractiveRequest", new Object[0]);
                                showKeyboardInteractive();
                            } else if (ACTION_PROMPT_YES_NO.equals(mConnectionDialogInfo.action)) {
                                timber.log.Timber.d("--- Show FingerprintRequest", new Object[0]);
                                showPromptYesNo();
                            } else if (ACTION_FAILED.equals(mConnectionDialogInfo.action)) {
                                timber.log.Timber.d("--- Show Failed", new Object[0]);
                                onFailed();
                            } else if (ACTION_SUCCESS.equals(mConnectionDialogInfo.action) && !mConnectionDialogInfo.isNested) {
                                closeDialog(false);
                            }
                        }
                    },
                    delay
            );
        }
    }

    /**
     * Must run before getParams, because getParams passes the dialog info to this view manager.
     */
    private void initViewManager() {
        mViewManager = new KeyboardInteractiveRequestViewManager(this, getLayoutInflater());
    }

    /**
     * Example: a message such as "Auth failed" opens the error logs, while a null or empty
     * message, or "Canceled by user", closes the dialog with code 7.
     */
    private void onFailed() {
        if (mConnectionDialogInfo.message != null && !mConnectionDialogInfo.message.isEmpty() && !mConnectionDialogInfo.message.equals(CANCELED_BY_USER_MESSAGE)) {
            showErrorLogs();
        } else {
            closeDialog(false);
        }
    }

    /**
     * Reports the chosen type with code 10 and a "connection_type" string, then switches to the
     * progress view to wait.
     */
    private void showConnectionType() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle data = new Bundle();
                mViewManager.dismissCancelListener();

                // Stays ssh when the clicked view matches none of the three ids. For mosh the
                // receiver gets "ssh" plus a use_mosh flag set to true, so both keys must be read.
                ConnectionType connectionType = ConnectionType.ssh;

                switch (view.getId()) {
                    case R.id.ssh_layout:
                        connectionType = ConnectionType.ssh;
                        break;
                    case R.id.mosh_layout:
                        connectionType = ConnectionType.ssh;
                        data.putBoolean("use_mosh", true);
                        break;
                    case R.id.telnet_layout:
                        connectionType = ConnectionType.telnet;
                        break;
                }

                data.putString("connection_type", connectionType.name());
                mConnectionDialogInfo.resultReceiver.send(10, data);
                showProgressLayout();
            }
        };

        mViewManager.showConnectionType(listener);
    }

    /**
     * Positive closes with code 7. Negative sends code 6 with the failed session id and keeps the
     * activity open on the progress view.
     */
    private void showErrorLogs() {
        ButtonClickListener<Void> buttonListener = new ButtonClickListener<Void>() {
            @Override
            public void onPositiveClick(Void result) {
                closeDialog(false);
            }

            @Override
            public void onNegativeClick() {
                Bundle data = new Bundle();
                data.putInt("failed_session_id", mConnectionDialogInfo.sessionId);
                mConnectionDialogInfo.resultReceiver.send(6, data);
                showProgressLayout();
            }
        };

        mViewManager.showErrorLogs(buttonListener);
    }

    /**
     * OK sends code 8 with the answer under the "password" key and then code 1. Cancel closes with
     * code 9.
     */
    private void showKeyboardInteractive() {
        ButtonClickListener<String> buttonListener = new ButtonClickListener<String>() {
            @Override
            public void onPositiveClick(String result) {
                Bundle data = new Bundle();
                data.putString("password", result);
                mConnectionDialogInfo.resultReceiver.send(8, data);
                mConnectionDialogInfo.resultReceiver.send(1, null);
                showProgressLayout();
            }

            @Override
            public void onNegativeClick() {
                closeDialog(true);
            }
        };

        mViewManager.showKeyboardInteractive(buttonListener);
    }

    /**
     * The raw listener type is accepted by both view calls. Its positive button does nothing, and
     * its negative button cancels the whole flow with code 9. isShowLogs decides between the log
     * view and the plain progress view.
     */
    private void showProgressLayout() {
        ButtonClickListener buttonListener = new ButtonClickListener<Void>() {
            @Override
            public void onPositiveClick(Void result) {
            }

            @Override
            public void onNegativeClick() {
                closeDialog(true);
            }
        };

        if (mConnectionDialogInfo.isShowLogs) {
            mViewManager.showConnectionLogs(buttonListener);
        } else {
            mViewManager.showProgress(buttonListener);
        }
    }

    /**
     * OK sends only code 4 with the passphrase. Unlike the password prompts, no code 1 follows it.
     */
    private void showPromptPassphrase() {
        ButtonClickListener<String> buttonListener = new ButtonClickListener<String>() {
            @Override
            public void onPositiveClick(String passphrase) {
                Bundle data = new Bundle();
                data.putString("passphrase", passphrase);
                mConnectionDialogInfo.resultReceiver.send(4, data);
                showProgressLayout();
            }

            @Override
            public void onNegativeClick() {
                closeDialog(true);
            }
        };

        mViewManager.showPromptPassphrase(buttonListener);
    }

    /**
     * OK sends code 3 with the password, then code 1, then waits on the progress view. Cancel
     * closes with code 9.
     */
    private void showPromptPassword() {
        ButtonClickListener<String> buttonListener = new ButtonClickListener<String>() {
            @Override
            public void onPositiveClick(String password) {
                Bundle data = new Bundle();
                data.putString("password", password);
                mConnectionDialogInfo.resultReceiver.send(3, data);
                mConnectionDialogInfo.resultReceiver.send(1, null);
                showProgressLayout();
            }

            @Override
            public void onNegativeClick() {
                closeDialog(true);
            }
        };

        mViewManager.showPromptPassword(buttonListener);
    }

    /**
     * OK sends code 5 with the chosen identity as a Parcelable under "identity".
     */
    private void showPromptUsername() {
        ButtonClickListener<Parcelable> buttonListener = new ButtonClickListener<Parcelable>() {
            @Override
            public void onPositiveClick(Parcelable identity) {
                Bundle data = new Bundle();
                data.putParcelable("identity", identity);
                mConnectionDialogInfo.resultReceiver.send(5, data);
                showProgressLayout();
            }

            @Override
            public void onNegativeClick() {
                closeDialog(true);
            }
        };

        mViewManager.showPromptUsername(buttonListener);
    }

    /**
     * Yes sends code 1 and waits on the progress view. No sends code 2, and closeDialog(true) then
     * sends code 9, so the receiver gets two codes for a refusal.
     */
    private void showPromptYesNo() {
        ButtonClickListener<Void> buttonListener = new ButtonClickListener<Void>() {
            @Override
            public void onPositiveClick(Void result) {
                mConnectionDialogInfo.resultReceiver.send(1, null);
                showProgressLayout();
            }

            @Override
            public void onNegativeClick() {
                mConnectionDialogInfo.resultReceiver.send(2, null);
                closeDialog(true);
            }
        };

        mViewManager.showPromptYesNo(buttonListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result other than OK or canceled, leaves the input display
        // as it is.
        if (requestCode == SHOW_PASS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                mViewManager.showRealLetters();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mViewManager.stayPointsInsteadLetters();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * sIsOpened is raised before super.onCreate. The view manager must exist before getParams
     * runs. The detach receiver registered here is paired with unregisterReceiver in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        sIsOpened = true;
        super.onCreate(savedInstanceState);

        initViewManager();

        getParams(getIntent());

        // Delivers SessionLabel events to onUpdateConnectionLogs until onDestroy unregisters.
        EventBusHolder.getEventBus().register(this);

        mStartTimestamp = System.currentTimeMillis();

        mTotpListener = this;
        SharedPreferences preferences = getSharedPreferences(NEO_STORE, Context.MODE_PRIVATE);
        mKeyManager = new KeyHandleStore(preferences);
        mTagDispatcher = TagDispatcher.get(this, this, false, false, true, false, true);

        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Any detach clears the remembered device without checking which device left, so the next
        // tryGetCodesAgain scans the device list again.
        mUsbDetachReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    if (mConnectedUsbDevice != null)
                        mConnectedUsbDevice = null;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbDetachReciever, filter);
    }

    @Override
    protected void onDestroy() {
        sIsOpened = false;
        super.onDestroy();
        EventBusHolder.getEventBus().unregister(this);
        unregisterReceiver(mUsbDetachReciever);
    }

    /**
     * NFC tech intents supply a key code, and USB attach intents trigger a USB read. Any other
     * action except bring-to-front is parsed again by getParams, which makes an NDEF-discovered
     * intent finish the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        timber.log.Timber.d("--- KeyboardInterRequestActivity: onNewIntent %s", intent);
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            // In PAM YubiKey mode, the last '/'-separated segment of the first NDEF message is
            // used as the code. Bytes are widened one by one to chars, so only single-byte text is
            // kept as-is. If no NDEF messages are attached, the tag is ignored.
            if(mViewManager.isPAMYubikey()) {
                Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if (rawMsgs == null || rawMsgs.length == 0) {
                    return;
                }
                NdefMessage msg = (NdefMessage) rawMsgs[0];

                byte[] bMsg = msg.toByteArray();
                char [] chars = new char[bMsg.length];
                for (int i =0 ; i < bMsg.length; ++i){
                    chars[i] = (char) bMsg[i];
                }
                String strMsg = String.copyValueOf(chars);
                String [] sarr = strMsg.split("/");
                String code = sarr[sarr.length - 1];
                mViewManager.applyCodeFromYubiKey(code);
            } else {
                // Outside PAM mode the tag goes to nordpol, which calls tagDiscovered.
                mTagDispatcher.interceptIntent(intent);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {

            // Stored before the permission check, so a later tryGetCodesAgain can reuse it once
            // permission has been granted.
            mConnectedUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if(mConnectedUsbDevice != null){
                if(mUsbManager.hasPermission(mConnectedUsbDevice)) {
                    // In PAM mode the device is remembered but not read over USB.
                    if(!mViewManager.isPAMYubikey()) {
                        useUsbDevice(mConnectedUsbDevice);
                    }
                } else {
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    mUsbManager.requestPermission(mConnectedUsbDevice, mPermissionIntent);
                }
            }
        } else if (!ACTION_SIMPLY_BRING_TO_FRONT.equals(intent.getAction())){
            getParams(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Exclusive NFC is released while the activity is not in the foreground and is claimed
        // again in onResume.
        mTagDispatcher.disableExclusiveNfc();
        // While paused, the window is marked secure so its content stays out of screenshots and
        // non-secure displays. onResume clears the flag.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Each map holds "code" and "label" entries. With none, only a debug line is logged. With one,
     * its code is applied directly. With several, they are listed for the user to pick, each
     * paired with its label.
     */
    private void useCodesFromYubiKey(List<Map<String, String>> codes) {
        int n = codes.size();
        if (n == 0) {
            timber.log.Timber.d("YubiKey is not contains auth data", new Object[0]);
        } else if (n == 1) {
            Map<String, String> entry = (Map<String, String>) codes.get(0);
            String codeString = entry.get("code");
            mViewManager.applyCodeFromYubiKey(codeString);
        } else {
            ArrayList<YubiKeyCode> entries = new ArrayList<>();
            for (int i = 0; i < codes.size(); ++i) {
                Map<String, String> entry = (Map<String, String>) codes.get(i);
                String code = entry.get("code");
                String label = entry.get("label");
                entries.add(new YubiKeyCode(code, label));
            }

            mViewManager.showYubiKeysRecyclerView(entries);
        }
    }

    private void useOath(OathSession oath) {
        try {
            // A locked session is unlocked before codes are calculated. A missing password opens
            // the password prompt, and any other failure shows an error toast.
            if (oath.isLocked()) {
                oath.unlock();
            }
            mTotpListener.onYubiKeyNeo(oath);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof PasswordMissingException) {
                PasswordMissingException pme = (PasswordMissingException) e;
                mTotpListener.onPasswordMissing(mKeyManager, pme.getId(), pme.isMissing());
            } else {
                Toast.makeText(this, R.string.tag_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Failures here are only printed. useOath shows its own toasts for errors raised while
     * unlocking or calculating.
     */
    private void useUsbDevice(UsbDevice usbDevice) {
        try {
            // A first session is opened and closed before the one that is used, which is closed
            // once its codes are read.
            new OathSession(mKeyManager,
                    UsbConnectionFactory.create(mUsbManager, usbDevice)).close();
            try (OathSession oath = new OathSession(mKeyManager,
                    UsbConnectionFactory.create(mUsbManager, usbDevice))) {
                useOath(oath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the secure flag that onPause set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (mReadOnResume) {
            // Hands the launching intent to the dispatcher, so a tag that started the activity is
            // read on the first resume only.
            mTagDispatcher.interceptIntent(getIntent());
            mReadOnResume = false;
        }
        // AVAILABLE_DISABLED means NFC exists but is off, NOT_AVAILABLE means no NFC at all, and
        // any other result counts as present and on.
        switch (mTagDispatcher.enableExclusiveNfc()) {
            case AVAILABLE_DISABLED: {
                mIsNfcEnabled = false;
                mIsNfcAvailable = true;
                break;
            }
            case NOT_AVAILABLE: {
                timber.log.Timber.d(getString(R.string.no_nfc), new Object[0]);
                mIsNfcEnabled = false;
                mIsNfcAvailable = false;
                break;
            }
            default:
                mIsNfcEnabled = true;
                mIsNfcAvailable = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passing 0, 0 suppresses the enter animation.
        overridePendingTransition(0, 0);
    }

    /**
     * No thread mode is given, so EventBus calls this on the thread that posted the label.
     */
    @Subscribe
    public void onUpdateConnectionLogs(SessionLabel sessionLabel) {
        mViewManager.updateConnectionLogs(sessionLabel.label);
    }

    /**
     * Codes are for the 30-second step that holds the moment 10 seconds from now. Example:
     * 1,000,000,000,000 ms gives 1,000,000,000 s, plus 10 gives 1,000,000,010, and integer
     * division by 30 gives step 33,333,333. A call 25 s into a step therefore yields the next
     * step's codes.
     */
    @Override
    public void onYubiKeyNeo(YubiKeyNeo yubiKeyNeo) throws IOException {
        long time = System.currentTimeMillis() / 1000L + 10L;
        List<Map<String, String>> codes = yubiKeyNeo.calculateCodes(time / 30L);
        useCodesFromYubiKey(codes);
    }

    /**
     * Uses the same 10-second lead and 30-second step as the other overload, for keys read as an
     * OATH session.
     */
    @Override
    public void onYubiKeyNeo(OathSession oathSession) throws IOException {
        long time = System.currentTimeMillis() / 1000L + 10L;
        List<Map<String, String>> codes = oathSession.calculateCodes(time / 30L);
        useCodesFromYubiKey(codes);
    }

    /**
     * The bytes passed in are the key id, used as the PBKDF2 salt. Cancel stores no handle, and a
     * derivation failure is only logged, with no toast.
     */
    @Override
    public void onPasswordMissing(KeyHandleStore tMKeyManager, byte[] bytes, boolean b) {
        View layout = View.inflate(this, R.layout.edit_text_dialog, null);
        EditText password = layout.findViewById(R.id.editTextDialog);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint(R.string.prompt_password);
        new AlertDialog.Builder(this)
                .setTitle(R.string.requesting_password)
                .setView(layout)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    try {
                        // The handle is the applet's access key: PBKDF2-HMAC-SHA1 of the password
                        // over the key's id, 1000 rounds, 16 bytes. The key is then touched again.
                        tMKeyManager.putHandle(bytes, SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                                new PBEKeySpec(password.getText().toString().toCharArray(), bytes, 1000, 128)).getEncoded());
                        Toast.makeText(this, R.string.nfc_verification_message, Toast.LENGTH_LONG).show();
                    } catch (GeneralSecurityException e) {
                        Log.e("yubioath", "GeneralSecurityException in handler", e);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Removes any earlier fragment tagged "dialog" in the same transaction, so a repeated call
     * replaces it rather than stacking a second one. Which dialog appears depends on the NFC flags
     * from the last onResume.
     */
    public void showEnableNFCDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        DialogFragment newFragment;

        if (mIsNfcAvailable) {
            if (mIsNfcEnabled) {
                newFragment = new NfcOnDialog();
            } else {
                newFragment = new NfcOffDialog();
            }
        } else {
            newFragment = new NfcNotAvailableDialog();
        }

        newFragment.show(ft, "dialog");
    }

    /**
     * Work is posted to the main looper so the key is read and toasts are shown on the main
     * thread. A locked key is unlocked first, and its codes are then calculated through
     * mTotpListener. Each failure type gets its own toast, except a missing password, which opens
     * the password prompt. The key is closed in every case, and a failure while closing shows
     * another toast.
     */
    @Override
    public void tagDiscovered(Tag tag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mTotpListener != null) {
                    YubiKeyNeo yubiKey = null;
                    try {
                        yubiKey = new YubiKeyNeo(mKeyManager, AndroidCard.get(tag));
                        Boolean isLocked = yubiKey.isLocked();
                        if (isLocked) {
                            yubiKey.unlock();
                        }
                        mTotpListener.onYubiKeyNeo(yubiKey);
                    } catch (PasswordMissingException e) {
                        mTotpListener.onPasswordMissing(mKeyManager, e.getId(), e.isMissing());
                    } catch (IOException e) {
                        Toast.makeText(KeyboardInteractiveRequestActivity.this, R.string.tag_error, Toast.LENGTH_SHORT).show();
                        Log.e("yubioath", "IOException in handler", e);
                    } catch (AppletMissingException e) {
                        Toast.makeText(KeyboardInteractiveRequestActivity.this, R.string.applet_missing, Toast.LENGTH_SHORT).show();
                        Log.e("yubioath", "AppletMissingException in handler", e);
                    } catch (UnsupportedAppletException e) {
                        Toast.makeText(KeyboardInteractiveRequestActivity.this, R.string.unsupported_applet_version, Toast.LENGTH_SHORT).show();
                        Log.e("yubioath", "UnsupportedAppletException in handler", e);
                    } catch (AppletSelectException e) {
                        Toast.makeText(KeyboardInteractiveRequestActivity.this, R.string.tag_error, Toast.LENGTH_SHORT).show();
                        Log.e("yubioath", "AppletSelectException in handler", e);
                    } finally {
                        try {
                            if (yubiKey != null) {
                                yubiKey.close();
                            }
                        } catch (IOException e) {
                            Toast.makeText(KeyboardInteractiveRequestActivity.this, R.string.tag_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Reuses the remembered device when there is one. Otherwise it scans the connected devices. In
     * PAM mode no device is read.
     */
    public void tryGetCodesAgain() {
        if(mConnectedUsbDevice == null) {
            HashMap<String, UsbDevice> usbDevices = mUsbManager.getDeviceList();
            Collection<UsbDevice> connectedDevicesList = usbDevices.values();
            List<UsbDevice> deviceList = new ArrayList<UsbDevice>(connectedDevicesList);
            // HashMap order is unspecified, so of several permitted devices any one may be picked.
            // Only the first is used. If none has permission, nothing is read and the remembered
            // device stays null.
            for (final UsbDevice device : deviceList) {
                if(mUsbManager.hasPermission(device)) {
                    if(!mViewManager.isPAMYubikey()) {
                        useUsbDevice(device);
                    }
                    // Remembered even in PAM mode, so later calls go straight to the else branch.
                    mConnectedUsbDevice = device;
                    return;
                }
            }
        } else {
            if(!mViewManager.isPAMYubikey()) {
                useUsbDevice(mConnectedUsbDevice);
            }
        }
    }

    /**
     * Two-button callback used by every prompt. T is String for typed answers, Parcelable for an
     * identity and Void, passed as null, for confirm-only screens.
     */
    public interface ButtonClickListener<T> {
        void onPositiveClick(T result);

        void onNegativeClick();
    }
}
