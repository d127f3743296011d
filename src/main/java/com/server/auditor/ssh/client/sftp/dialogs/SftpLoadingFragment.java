/*
 * Overlay fragment shown in the SFTP frame while a connection opens; it fades in and names the
 * target URI. show and dismiss add and remove it through the given fragment manager and track a
 * shown flag, and onStart removes any instance that was added without show. While its view exists
 * it listens on the event bus. A terminal connection closes it, and a file system session
 * disconnecting with the stored connection id triggers the cancel callback, as does a tap when
 * cancelable.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.BaseFabFragment;
import com.server.auditor.ssh.client.session.model.ConnectionRecord;
import com.server.auditor.ssh.client.session.model.IndexedSession;
import com.server.auditor.ssh.client.utils.EventBusHolder;

import org.greenrobot.eventbus.Subscribe;

import app.terminal.session.SessionType;

public class SftpLoadingFragment extends BaseFabFragment {

    public interface CancelCallback {
        void onCancel();
    }

    /**
     * True from show until dismiss; onStart uses it to tell a fragment added through show from one
     * restored by the system.
     */
    private boolean shown;

    private boolean cancelable;
    private long connectionId;
    private CancelCallback cancelCallback;

    private Animation fadeInAnimation;

    /**
     * Clears the flag even when not added, so a later show can add it again.
     * commitAllowingStateLoss allows removal after state is saved, and executePendingTransactions
     * makes it immediate.
     */
    public void dismiss() {
        shown = false;
        FragmentManager fragmentManager = getFragmentManager();
        if (isAdded() && fragmentManager != null) {
            fadeInAnimation.cancel();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(this);
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        String uri = null;
        View loadingLayout = inflater.inflate(R.layout.sftp_loading_layout, null);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_in);
        final TextView cancelTextView = (TextView) loadingLayout.findViewById(R.id.textViewCancel);

        // Reads the Cancelable, Uri and ConnectionId arguments; a missing ConnectionId reads as 0.
        Bundle args = getArguments();
        if (args != null) {
            cancelable = args.getBoolean("Cancelable");
            uri = args.getString("Uri");
            connectionId = args.getLong("ConnectionId");
            if (cancelable) {
                cancelTextView.setText(getString(R.string.sftp_connect_to_cancelable, uri));
            } else {
                cancelTextView.setText(getString(R.string.sftp_connect_to, uri));
            }
        }

        // With a URI, the cancel text is made visible; without one, the fade starts after 500 ms.
        if (uri != null) {
            cancelTextView.setVisibility(View.VISIBLE);
        } else {
            fadeInAnimation.setStartOffset(500);
        }
        loadingLayout.setAnimation(fadeInAnimation);

        loadingLayout.setOnClickListener(v -> {
            if (cancelable && cancelCallback != null) {
                cancelCallback.onCancel();
            }
        });
        // Registered here and unregistered in onDestroyView, so events are handled only while the
        // view exists.
        EventBusHolder.getEventBus().register(this);
        return loadingLayout;
    }

    @Override
    public void onDestroyView() {
        EventBusHolder.getEventBus().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onSessionConnected(ConnectionRecord connectionRecord) {
        if (connectionRecord.session == SessionType.Terminal) {
            dismiss();
        }
    }

    @Subscribe
    public void onSessionDisconnected(IndexedSession indexedSession) {
        // Only file system sessions with the same connection id count; Long.valueOf boxes the
        // index so equals compares it with the boxed connectionId.
        if (indexedSession.session == SessionType.FileSystem
                && Long.valueOf(indexedSession.index).equals(connectionId)
                && cancelCallback != null) {
            cancelCallback.onCancel();
        }
    }

    @Override
    public void onStart() {
        // Runs before super.onStart() so a fragment the system recreated without show() having
        // been called schedules its own removal.
        if (!shown) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
        super.onStart();
    }

    /**
     * Adds the fragment only once: one already shown or added is left alone. Exceptions from the
     * transaction are printed and not rethrown.
     */
    public void show(FragmentManager fragmentManager) {
        if (!shown && !isAdded()) {
            try {
                shown = true;
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.sftp_file_system_frame_layout, this);
                transaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setCancelCallback(CancelCallback callback) {
        this.cancelCallback = callback;
    }


}
