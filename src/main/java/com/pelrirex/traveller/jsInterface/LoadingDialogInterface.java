/*
 * Shows a loading dialog on request. dialogOnAndroid posts the work to the stored Handler.
 * showLoadingDialog builds and shows a fresh AlertDialog with the loading_dialog layout and the
 * given title. It then sends that dialog back to the same Handler in a delayed message.
 */
package com.pelrirex.traveller.jsInterface;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import com.pelrirex.traveller.R;
import com.pelrirex.traveller.js.BaseBean;

public class LoadingDialogInterface extends BaseBean{
    protected Context context;
    protected Handler handler;
    protected AlertDialog loadingDialog;

    public LoadingDialogInterface(Context context, Handler handler, AlertDialog loadingDialog) {
        this.context = context;
        this.handler = handler;
        this.loadingDialog = loadingDialog;
    }

    /**
     * Posting to the handler runs showLoadingDialog on the handler's thread rather than the
     * caller's thread.
     */
    public void dialogOnAndroid(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog(text);
            }
        });
    }

    /**
     * Overwrites the loadingDialog field with a new dialog, so the one passed to the constructor
     * is replaced on each call.
     */
    protected void showLoadingDialog(String text) {
        loadingDialog = new AlertDialog.Builder(context).create();
        // show() comes before setContentView so that the AlertDialog's own layout is installed
        // first and then replaced with loading_dialog.
        loadingDialog.show();

        Window window = loadingDialog.getWindow();
        window.setContentView(R.layout.loading_dialog);

        TextView titleView = (TextView) window.findViewById(R.id.tvTitle);
        titleView.setText(text);

        // Queues a message with what set to 3 and the dialog as obj, delivered to the handler 2000
        // ms later.
        Message msg = new Message();
        msg.obj = loadingDialog;
        msg.what = 3;

        handler.sendMessageDelayed(msg, 2000);
    }
}
