// Stand-in for Xiaomi MiPush's Logger (the SDK is not served): the push stand-in writes no log, so both calls do nothing.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    public static void setLogger(Context context, LoggerInterface logger) {
    }

    public static void disablePushFileLog(Context context) {
    }
}
