/*
 * Shows short Android toasts by posting each request to the stored Handler.
 */
package com.pelrirex.traveller.jsInterface;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.pelrirex.traveller.js.BaseBean;

public class ToastInterface extends BaseBean {
    protected Context context;
    protected Handler handler;

    public ToastInterface(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * The Runnable captures the final text and builds the Toast with the stored context on the
     * handler's thread, using LENGTH_SHORT.
     */
    public void toastOnAndroid(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
