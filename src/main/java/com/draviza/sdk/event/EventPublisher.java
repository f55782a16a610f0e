package com.draviza.sdk.event;

import android.os.Handler;
import android.os.Looper;

import com.draviza.sdk.log.LogHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands published events to the registered receivers (BaseReceiver, SDKEventReceiver): every
 * method marked {@code @Subscribe(event = n)} is called with the published arguments, whatever
 * its access (package-private methods of anonymous classes included).
 * <p>
 * Delivery always happens on the main thread. A publish made on the main thread is delivered at
 * once, before publish returns; a publish from any other thread is posted to the main looper.
 * Receivers are called in the order they were registered. A receiver method whose parameter count
 * differs from the number of published arguments is skipped, and an exception thrown by a
 * receiver is logged and does not stop the delivery to the others.
 */
public class EventPublisher {

    private static final EventPublisher INSTANCE = new EventPublisher();

    /**
     * Copy-on-write, so receivers may register or detach while an event is being delivered.
     */
    private final List<Object> receivers = new CopyOnWriteArrayList<>();

    private final Map<Class<?>, List<Method>> methodCache = new ConcurrentHashMap<>();

    private EventPublisher() {
    }

    public static EventPublisher instance() {
        return INSTANCE;
    }

    /**
     * Registering the same receiver twice keeps one registration.
     */
    public void register(Object receiver) {
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregister(Object receiver) {
        receivers.remove(receiver);
    }

    public void publish(final int event, final Object... args) {
        final Object[] arguments = args == null ? new Object[0] : args;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, arguments);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(event, arguments);
                }
            });
        }
    }

    private void deliver(int event, Object[] args) {
        for (Object receiver : receivers) {
            for (Method method : subscribedMethods(receiver.getClass())) {
                if (method.getAnnotation(Subscribe.class).event() != event) {
                    continue;
                }
                if (method.getParameterTypes().length != args.length) {
                    LogHelper.error("event " + event + ": " + method + " takes "
                            + method.getParameterTypes().length + " arguments, published "
                            + Arrays.toString(args));
                    continue;
                }
                try {
                    method.invoke(receiver, args);
                } catch (InvocationTargetException e) {
                    LogHelper.error("event " + event + ": " + method + " threw " + e.getCause());
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    LogHelper.error("event " + event + ": " + method + " not callable: " + e);
                }
            }
        }
    }

    /**
     * The methods marked with Subscribe, declared by the class or any superclass.
     */
    private List<Method> subscribedMethods(Class<?> type) {
        List<Method> methods = methodCache.get(type);
        if (methods == null) {
            methods = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Subscribe.class)) {
                        method.setAccessible(true);
                        methods.add(method);
                    }
                }
            }
            methodCache.put(type, methods);
        }
        return methods;
    }
}
