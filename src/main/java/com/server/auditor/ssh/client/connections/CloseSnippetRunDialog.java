/*
 * Shows a bottom sheet with three choices and reports the tapped one to the listener as a number
 * before closing the sheet. "Keep running and exit" sends 0, "close all" sends 1 and "cancel"
 * sends 2. The dialog does nothing else with the choice, so the listener decides what each number
 * means.
 */
package com.server.auditor.ssh.client.connections;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.server.auditor.ssh.client.IdResources;
import com.server.auditor.ssh.client.R;

public final class CloseSnippetRunDialog extends BottomSheetDialog {

    private final OptionListener callback;

    public CloseSnippetRunDialog(final Context context, final OptionListener callback) {
        super(context);

        this.callback = callback;
        // The layout is inflated with no parent and set as content first, because the findViewById
        // calls below only find the three buttons after this; a button missing from the layout
        // fails here at construction.
        setContentView(getLayoutInflater().inflate(R.layout.close_snippet_run_dialog_layout, null));

        ((AppCompatTextView) findViewById(IdResources.keep_running_and_exit_button)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {

                // The listener is called before dismiss, so it runs while the sheet is still on
                // screen.
                CloseSnippetRunDialog.this.getCallback().onOptionSelected(0);

                CloseSnippetRunDialog.this.dismiss();
            }
        });

        ((AppCompatTextView) findViewById(IdResources.close_all_button)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {

                CloseSnippetRunDialog.this.getCallback().onOptionSelected(1);

                CloseSnippetRunDialog.this.dismiss();
            }
        });

        ((AppCompatTextView) findViewById(IdResources.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {

                CloseSnippetRunDialog.this.getCallback().onOptionSelected(2);

                CloseSnippetRunDialog.this.dismiss();
            }
        });
    }

    public final OptionListener getCallback() {
        return this.callback;
    }

    /**
     * Receives 0, 1 or 2, one value for each button.
     */
    public interface OptionListener {
        void onOptionSelected(int optionId);
    }
}
