// Stand-in for ShareSDK's AuthorizeListener (the real SDK is not served): outcome of an authorisation.
package cn.sharesdk.framework.authorize;

import android.os.Bundle;

public interface AuthorizeListener {

    void onComplete(Bundle values);

    void onError(Throwable e);

    void onCancel();
}
