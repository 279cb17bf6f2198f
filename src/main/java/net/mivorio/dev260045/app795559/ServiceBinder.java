package net.mivorio.dev260045.app795559;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder that AudioService and AudioCacheService return: it holds the service weakly,
 * so get() may give null once the service is gone.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
