// Stand-in for Forge's EventBus implementation (host): reflective handlers in priority order.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Handler(Object target, Method method, Class<?> type, SubscribeEvent info) {}

    private volatile List<Handler> handlers = List.of();

    /** A Class registers its static @SubscribeEvent methods, any other object its instance methods. */
    @Override
    public synchronized void register(Object target) {
        boolean statics = target instanceof Class;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        List<Handler> next = new ArrayList<>(handlers);
        // Only methods declared by this class are scanned, private ones included, so inherited
        // handlers are never registered; Forge's bus takes public methods, inherited ones as well.
        Method[] methods = cls.getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName)); // a stable order within a priority
        for (Method m : methods) {
            SubscribeEvent info = m.getAnnotation(SubscribeEvent.class);
            if (info == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method must take one Event: " + m);
            }
            m.setAccessible(true);
            next.add(new Handler(statics ? null : target, m, m.getParameterTypes()[0], info));
        }
        next.sort(Comparator.comparing(h -> h.info.priority())); // stable: registration order within a priority
        handlers = List.copyOf(next);
    }

    @Override
    public boolean post(Event event) {
        for (Handler h : handlers) {
            if (!h.type.isInstance(event) || (event.isCanceled() && !h.info.receiveCanceled())) continue;
            try {
                h.method.invoke(h.target, event);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof RuntimeException r) throw r;
                if (t instanceof Error err) throw err;
                throw new RuntimeException(t);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }
}
