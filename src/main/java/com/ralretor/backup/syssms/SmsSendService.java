/*
 * Declares a service that does no work; onBind returns null, so no client can bind to it.
 */
package com.ralretor.backup.syssms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 短信发送 service
 */
public class SmsSendService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
