// Stand-in for MMKV, a key-value store whose native library cannot run on the JVM: initialize
// prepares its root folder in the app's files and gives its path.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

public class MMKV {
    public static String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        return root.getAbsolutePath();
    }
}
