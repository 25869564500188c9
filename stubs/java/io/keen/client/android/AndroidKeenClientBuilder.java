// Stand-in for Keen's Android client builder (io.keen:keen-client-api-android is not served): it
// builds the served Java client, with its Jackson JSON handler, for the given context.
package io.keen.client.android;

import android.content.Context;
import io.keen.client.java.JavaKeenClientBuilder;

public class AndroidKeenClientBuilder extends JavaKeenClientBuilder {
    public AndroidKeenClientBuilder(Context context) {
        super();
    }
}
