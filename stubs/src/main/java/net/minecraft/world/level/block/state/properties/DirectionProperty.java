// Stand-in for Minecraft 1.20.1's DirectionProperty (host API).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.core.Direction;

/**
 * Extends Property here; Minecraft's DirectionProperty extends EnumProperty<Direction>.
 */
public class DirectionProperty extends Property<Direction> {
    protected DirectionProperty(String name, Direction... values) { super(name, Direction.class, List.of(values)); }
    public static DirectionProperty create(String name) { return new DirectionProperty(name, Direction.values()); }
}
