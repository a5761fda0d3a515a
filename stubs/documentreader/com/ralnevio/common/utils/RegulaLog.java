/* Stand-in for the document reader SDK: its debug log. */
package com.ralnevio.common.utils;

import android.util.Log;

public class RegulaLog {
    public static void d(Throwable throwable) {
        Log.d("DocumentReader", String.valueOf(throwable.getMessage()), throwable);
    }
}
