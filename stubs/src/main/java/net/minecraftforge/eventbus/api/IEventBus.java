// Stand-in for Forge's IEventBus (Forge 47 host).
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** Registers every static @SubscribeEvent method of a class, or every instance method of an object. */
    void register(Object target);

    /** Posts the event to every handler whose parameter type accepts it; returns true when it ended canceled. */
    boolean post(Event event);
}
