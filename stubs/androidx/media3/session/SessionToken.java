// Stand-in for androidx.media3.session.SessionToken: names the session service to connect to.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
    private final ComponentName service;

    /**
     * The context is ignored, whereas media3 throws if the service isn't found.
     */
    public SessionToken(Context context, ComponentName serviceComponent) {
        this.service = serviceComponent;
    }

    public String getPackageName() {
        return service.getPackageName();
    }

    public String getServiceName() {
        return service.getClassName();
    }
}
