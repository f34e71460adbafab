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
    protected AlertDialog ad_loading;

    public LoadingDialogInterface(Context context, Handler handler, AlertDialog ad_loading) {
        this.context = context;
        this.handler = handler;
        this.ad_loading = ad_loading;
    }

    /**
     * Posted so the dialog is built on the handler's thread, not the caller's.
     */
    public void dialogOnAndroid(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog(text);
            }
        });
    }

    protected void showLoadingDialog(String text) {
        ad_loading = new AlertDialog.Builder(context).create();
        // Shown first because AlertDialog installs its own content on creation, which would
        // replace a layout set earlier.
        ad_loading.show();

        Window window_loading = ad_loading.getWindow();
        window_loading.setContentView(R.layout.loading_dialog);

        TextView tvTitle = (TextView) window_loading.findViewById(R.id.tvTitle);
        tvTitle.setText(text);

        // After 2000 ms the handler gets what 3 with this dialog as obj.
        Message msg = new Message();
        msg.obj = ad_loading;
        msg.what = 3;

        handler.sendMessageDelayed(msg, 2000);
    }
}
