// Stand-in for Forge's event base class (Minecraft 1.20.1 / Forge 47 host), only the members the mod uses.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    /** True when the event class (or a superclass) carries {@link Cancelable}. */
    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Cancelable.class)) return true;
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (cancel && !isCancelable()) throw new UnsupportedOperationException("Event is not cancelable: " + getClass().getName());
        canceled = cancel;
    }
}
