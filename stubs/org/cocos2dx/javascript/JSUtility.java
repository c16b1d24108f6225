// Stand-in for the Cocos2d-x JS bridge JSUtility (the engine is not served, no script runs): paths of the editor's
// files, and the global JS calls kept in order as "name argument" (getCalls() for tests). Like the picStory script,
// g_funcHandleDownloadParams answers with the album data the editor saved (JSEnvActivity.getRecoverData()).
package org.cocos2dx.javascript;

import com.brinedor.instapage.jscode.JSEnvActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JSUtility {

    private static final List<String> calls = new ArrayList<String>();

    public static String getWritablePath() {
        return AppActivity.getContext().getFilesDir().getAbsolutePath();
    }

    public static String getSwapPath() {
        File swap = new File(getWritablePath(), "swap");
        swap.mkdirs();
        return swap.getAbsolutePath();
    }

    public static void cleanSwapPath() {
        delete(new File(getWritablePath(), "swap"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void callJSGlobalFunc(String funcName, String param) {
        calls.add(funcName + " " + param);
    }

    public static void callJSGlobalFuncWithJson(String funcName, String jsonStr) {
        calls.add(funcName + " " + jsonStr);
    }

    public static String callJSGlobalFuncReturnString(String funcName, String param) {
        calls.add(funcName + " " + param);
        return "g_funcHandleDownloadParams".equals(funcName) ? JSEnvActivity.getRecoverData() : "";
    }

    public static List<String> getCalls() {
        return new ArrayList<String>(calls);
    }
}
