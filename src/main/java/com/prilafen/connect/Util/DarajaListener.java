/*
 * A callback that receives either a non-null result or an error message.
 */
package com.prilafen.connect.Util;

import androidx.annotation.NonNull;

public interface DarajaListener <Result> {
    void onResult(@NonNull Result result);

    void onError(String err);
}
