/*
 * Stand-in for the system service registry's Health Connect entry, under Robolectric: a shadow of
 * android.os.ServiceManager that publishes a binder for "healthconnect" while HealthStub.available,
 * so the platform builds HealthConnectManager (shadowed in HealthShadows.kt) and the androidx
 * client reports Health Connect as available. Every other name goes to Robolectric's own shadow.
 * Written in Java because a Kotlin static cannot hide the parent shadow's static methods.
 */
package ovh.ggboard.montre.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/** Le registre des services système, avec Health Connect quand il est présent. */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class HealthServiceManagerShadow extends ShadowServiceManager {
    private static final IBinder HEALTH = new Binder();

    @Implementation
    protected static IBinder getService(String name) {
        return "healthconnect".equals(name) ? health() : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        return "healthconnect".equals(name) ? health() : ShadowServiceManager.checkService(name);
    }

    private static IBinder health() {
        return HealthStub.INSTANCE.getAvailable() ? HEALTH : null;
    }
}
