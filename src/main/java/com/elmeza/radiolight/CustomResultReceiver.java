/*
 * Passes results from a ResultReceiver on to whichever Receiver was set last. The Handler goes to
 * the superclass, so onReceiveResult runs on that handler's thread, where a screen can update its
 * views.
 */
package com.elmeza.radiolight;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands a download service's result on to the screen that set itself as receiver.
 */
public class CustomResultReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver mReceiver;

    public CustomResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A result that arrives before setReceiver, or after the receiver is set to null, is
        // dropped.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
