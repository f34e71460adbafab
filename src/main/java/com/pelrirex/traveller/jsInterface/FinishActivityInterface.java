/*
 * Holds the Context and Handler given to its constructor. Beyond the inherited toJson it defines
 * no behaviour of its own.
 */
package com.pelrirex.traveller.jsInterface;

import android.content.Context;
import android.os.Handler;

import com.pelrirex.traveller.js.BaseBean;

public class FinishActivityInterface extends BaseBean{
    protected Context context;
    protected Handler handler;

    public FinishActivityInterface(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }
}
