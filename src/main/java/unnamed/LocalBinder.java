package unnamed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by the services' onBind; clients read the service back through serviceRef. The weak
 * reference keeps a leaked binder from holding the service.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
