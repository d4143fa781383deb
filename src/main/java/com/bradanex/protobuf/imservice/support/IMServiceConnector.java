package com.bradanex.protobuf.imservice.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.utils.Logger;

/**
 * Binds IMService for a screen: connect, then onIMServiceConnected once getIMService() is set.
 */
public abstract class IMServiceConnector {
    protected Logger logger = Logger.getLogger(IMServiceConnector.class);
    private IMService imService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof IMService.IMServiceBinder) {
                imService = ((IMService.IMServiceBinder) binder).getService();
                onIMServiceConnected();
            } else {
                logger.e("IMService bound without its binder");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            imService = null;
            IMServiceConnector.this.onServiceDisconnected();
        }
    };

    public IMService getIMService() {
        return imService;
    }

    public boolean connect(Context ctx) {
        return ctx.bindService(new Intent(ctx, IMService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void disconnect(Context ctx) {
        try {
            ctx.unbindService(connection);
        } catch (IllegalArgumentException e) {
            logger.w("IMService was not bound");
        }
    }

    public abstract void onIMServiceConnected();

    public abstract void onServiceDisconnected();
}
