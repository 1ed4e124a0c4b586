package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app's own services, which Robolectric leaves out: installed for
 * every test and for the start command through robolectric.properties (shadows=...).
 * <p>
 * When the app starts or binds one of its own services, the real service class is created (once,
 * until it is destroyed) and, as Android does, on the main looper: a start hands it the intent
 * through onStartCommand, a bind hands the client the binder from onBind. An IntentService's
 * request is run to its end on its worker before the next main-looper task, and a service that
 * stopped itself is destroyed once no client is bound. Robolectric still records every start, so
 * shadowOf(application).getNextStartedService() sees them. Like a device's decoder, the host also
 * tells Robolectric's MediaPlayer the length of each sound in the app's assets.
 * <p>
 * Tests idle the main looper (shadowOf(Looper.getMainLooper()).idle()) to let the services run,
 * or call {@link #runUntil} for work on other threads, and {@link #service} to reach an instance.
 */
@Implements(className = "android.app.ContextImpl")
public class ServiceHost extends ShadowContextImpl {
    private static Application owner;
    private static Map<Class<?>, ServiceController<? extends Service>> running;
    private static Set<Class<?>> started;
    private static Map<ServiceConnection, Class<?>> connections;
    private static int startId;

    /** The running instance of the app's service class, or null. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        state();
        final ServiceController<? extends Service> controller = running.get(serviceClass);
        return (controller == null) ? null : serviceClass.cast(controller.get());
    }

    /** Idles the main looper until condition holds, for at most timeoutMillis. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        final ComponentName name = super.startService(intent);
        deliver(intent);
        return name;
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        final ComponentName name = super.startForegroundService(intent);
        deliver(intent);
        return name;
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        final Class<? extends Service> serviceClass = appService(intent);
        if (serviceClass == null) {
            return super.stopService(intent);
        }
        super.stopService(intent);
        started.remove(serviceClass);
        final boolean wasRunning = running.containsKey(serviceClass);
        post(() -> destroyIfUnused(serviceClass, true));
        return wasRunning;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        final Class<? extends Service> serviceClass = appService(intent);
        if (serviceClass == null) {
            return super.bindService(intent, connection, flags);
        }
        connections.put(connection, serviceClass);
        post(() -> {
            if (connections.get(connection) == serviceClass) {
                final IBinder binder = instance(serviceClass, intent).onBind(intent);
                connection.onServiceConnected(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), binder);
            }
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        final Class<?> serviceClass = connections.remove(connection);
        if (serviceClass == null) {
            super.unbindService(connection);
            return;
        }
        post(() -> destroyIfUnused(serviceClass, false));
    }

    private void deliver(Intent intent) {
        final Class<? extends Service> serviceClass = appService(intent);
        if (serviceClass == null) {
            return;
        }
        started.add(serviceClass);
        final int id = ++startId;
        post(() -> {
            final Service service = instance(serviceClass, intent);
            service.onStartCommand(intent, 0, id);
            if (service instanceof IntentService) {
                shadowOf(workerLooper((IntentService) service)).idle();
            }
            if (stoppedItself(service, id)) {
                started.remove(serviceClass);
                destroyIfUnused(serviceClass, true);
            }
        });
    }

    /** stopSelf(), or stopSelf(startId) with the id of the start just delivered. */
    private static boolean stoppedItself(Service service, int id) {
        final int stopId = Math.max(shadowOf(service).getStopSelfId(), shadowOf(service).getStopSelfResultId());
        return shadowOf(service).isStoppedBySelf() && ((stopId == 0) || (stopId == id));
    }

    private static void destroyIfUnused(Class<?> serviceClass, boolean stopped) {
        final ServiceController<? extends Service> controller = running.get(serviceClass);
        if ((controller == null) || connections.containsValue(serviceClass) || (!stopped && started.contains(serviceClass))) {
            return;
        }
        running.remove(serviceClass);
        controller.destroy();
    }

    private static Service instance(Class<? extends Service> serviceClass, Intent intent) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
            running.put(serviceClass, controller);
        }
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> appService(Intent intent) {
        state();
        final ComponentName component = (intent != null) ? intent.getComponent() : null;
        if ((component == null) || !component.getClassName().startsWith(ServiceHost.class.getPackage().getName() + ".")) {
            return null;
        }
        try {
            final Class<?> serviceClass = Class.forName(component.getClassName());
            return Service.class.isAssignableFrom(serviceClass) ? (Class<? extends Service>) serviceClass : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            final Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The host's state belongs to one test's application: a new one starts it afresh. */
    private static void state() {
        final Application application = RuntimeEnvironment.getApplication();
        if (owner != application) {
            owner = application;
            running = new HashMap<>();
            started = new HashSet<>();
            connections = new HashMap<>();
            tellDecoderAssetLengths(application);
        }
    }

    /**
     * A sound asset is opened with AssetManager.openFd, which gives a descriptor of the app's
     * package at the asset's offset: the offset names the asset, and its WAV header gives its
     * length (data bytes / bytes per second).
     */
    private static void tellDecoderAssetLengths(Context context) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try {
            // Robolectric lists the assets below a folder with their paths.
            for (String path : context.getAssets().list("")) {
                if (path.endsWith(".wav")) {
                    final int lengthMillis = wavLengthMillis(context, path);
                    try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                                new ShadowMediaPlayer.MediaInfo(lengthMillis, 0));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int wavLengthMillis(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            final byte[] header = new byte[44];
            if (in.read(header) != header.length) {
                throw new IOException("short WAV header: " + path);
            }
            final long byteRate = littleEndian(header, 28);
            final long dataBytes = littleEndian(header, 40);
            return (int) (dataBytes * 1000 / byteRate);
        }
    }

    private static long littleEndian(byte[] bytes, int at) {
        return (bytes[at] & 0xFFL) | ((bytes[at + 1] & 0xFFL) << 8) | ((bytes[at + 2] & 0xFFL) << 16) | ((bytes[at + 3] & 0xFFL) << 24);
    }
}
