// Stand-in for Xiaomi MiPush's LoggerInterface (the SDK is not served): where the push client logs.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {

    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
