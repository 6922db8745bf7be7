/*
 * A started-only Service: onBind returns null, so binding yields no interface.
 */
package com.selvero.base.exception;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class AbsSendFileService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
