/*
 * Coordinates the two-factor flows over a TwoFactorDialog and three REST calls. Enabling goes:
 * install notice, then phone prompt, then register2fa, then code prompt, then enable2fa, after
 * which the dialog is dismissed and the state listener gets true. Disabling asks for a code, calls
 * disable2fa, reports false and dismisses. requestToken only collects a code and hands it back,
 * leaving the caller to drive the dialog through setLoading, showError and dismissDialog. Each
 * start method creates a new dialog in the shared field, so setOnCancelListener applies only to
 * the dialog that is current when it is called.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthyToken;
import com.server.auditor.ssh.client.synchronization.api.models.user.CellPhoneModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.AuthyTokenErrorModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.RegisterCellPhoneErrorModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwoFactorManager {

    /**
     * Replaced on every start call. It is null until the first one runs, which is why the public
     * helpers null-check it.
     */
    private TwoFactorDialog dialog;
    private Context context;
    private StateListener stateListener;
    private Gson gson = new Gson();

    public TwoFactorManager(Context context) {
        this.context = context;
    }

    private void createDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        dialog = new TwoFactorDialog(context, inflater);
    }

    public boolean isDialogShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }

        return false;
    }

    /**
     * Runs inside the install prompt's positive click and reuses the same dialog, flipping it to
     * the phone page.
     */
    void showPhonePrompt() {
        dialog.showPhonePrompt(new TwoFactorDialog.PositiveClickListener<String>() {
            @Override
            public void onPositiveClick(String data) {
                registerPhone(data);
            }
        });
    }

    public void startEnabling() {
        createDialog();
        dialog.showInstallPrompt(new TwoFactorDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(Object data) {
                showPhonePrompt();
            }
        });
    }

    private void registerPhone(String phone) {
        dialog.showProgress();

        // On a network failure only the progress overlay is removed, leaving the phone prompt open
        // for another try.
        RetrofitHelper.getRestInterfacev3().register2fa(new CellPhoneModel(phone))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        dialog.hideProgress();
                    }

                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        dialog.hideProgress();

                        // On success the dialog moves straight to the code prompt; the return
                        // skips the error parsing below.
                        if (response.isSuccessful()) {
                            dialog.showAuthyPrompt(new TwoFactorDialog.PositiveClickListener<String>() {
                                @Override
                                public void onPositiveClick(String data) {
                                    enableWithToken(data);
                                }
                            });

                            return;
                        }

                        // errorBody() is read once as a string and parsed. A field-specific phone
                        // error takes priority over the general message. Any parse or read failure
                        // is only printed, and the prompt stays as it is.
                        try {
                            RegisterCellPhoneErrorModel errorModel = gson.fromJson(
                                    response.errorBody().string(),
                                    RegisterCellPhoneErrorModel.class
                            );

                            if (errorModel.isCellPhoneError()) {
                                dialog.showError(errorModel.getCellPhoneError());
                            } else {
                                dialog.showError(errorModel.getError());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void startDisabling() {
        createDialog();
        // Starts a fresh dialog on the code prompt; each valid submit sends the entered code to
        // disable2fa.
        dialog.showAuthyPrompt(new TwoFactorDialog.PositiveClickListener<String>() {
            @Override
            public void onPositiveClick(String data) {
                dialog.showProgress();

                RetrofitHelper.getRestInterfacev3().disable2fa(new AuthyToken(data))
                        .enqueue(new Callback<Void>() {
                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                dialog.hideProgress();
                            }

                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                // On success the listener is notified before the dialog closes.
                                // This path relies on setStateListener having been called first.
                                if (response.isSuccessful()) {
                                    stateListener.onStateChanged(false);
                                    dialog.dismiss();
                                } else {
                                    handleAuthyError(response);
                                }

                                // Runs in both branches, so the overlay is removed whether the
                                // dialog was dismissed or an error is being shown.
                                dialog.hideProgress();
                            }
                        });
            }
        });
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Shows only the first entry of the token error details. Any exception, such as a missing
     * body, bad JSON or an empty details array, is printed and no message is shown.
     */
    private void handleAuthyError(Response<Void> response) {
        try {
            String responseString = response.errorBody().string();
            AuthyTokenErrorModel errorModel = gson.fromJson(responseString, AuthyTokenErrorModel.class);
            dialog.showError(errorModel.getAuthyTokenErrorDetails()[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other flows, this one makes no request itself; the caller receives the code and
     * drives the dialog afterwards.
     */
    public void requestToken(final TokenListener tokenListener) {
        createDialog();
        dialog.showAuthyPrompt(new TwoFactorDialog.PositiveClickListener<String>() {
            @Override
            public void onPositiveClick(String data) {
                tokenListener.onTokenEntered(data);
            }
        });
    }

    /**
     * Has effect only after a start method has created the dialog; before that the call is
     * silently ignored.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        if (dialog != null) {
            dialog.setOnCancelListener(listener);
        }
    }

    public void setLoading(boolean isLoading) {
        if (dialog != null) {
            if (isLoading) {
                dialog.showProgress();
            } else {
                dialog.hideProgress();
            }
        }
    }

    public void showError(String error) {
        if (dialog != null) {
            dialog.showError(error);
        }
    }

    /**
     * Called with the code from the prompt that appears after a successful phone registration; it
     * sends that code to enable2fa.
     */
    private void enableWithToken(String token) {
        dialog.showProgress();

        RetrofitHelper.getRestInterfacev3().enable2fa(new AuthyToken(token))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        dialog.hideProgress();
                    }

                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        dialog.hideProgress();

                        // Dismissal comes first and then the listener, which is null-checked here,
                        // is told that 2FA is now on.
                        if (response.isSuccessful()) {
                            dialog.dismiss();
                            if (stateListener != null) {
                                stateListener.onStateChanged(true);
                            }
                        } else {
                            handleAuthyError(response);
                        }
                    }
                });
    }

    interface StateListener {
        void onStateChanged(boolean enabled);
    }

    public interface TokenListener {
        void onTokenEntered(String token);
    }
}
