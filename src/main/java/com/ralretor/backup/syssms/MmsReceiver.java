/*
 * Declares a broadcast receiver for MMS; its onReceive ignores every broadcast it gets.
 */
package com.ralretor.backup.syssms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 处理彩信MMS
 */
public class MmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
