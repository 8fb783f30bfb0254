// Stand-in for Minecraft 1.20.1's LevelResource (host API): a path relative to the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource("."); // ROOT
    private final String id;

    public LevelResource(String id) { this.id = id; }
    public String getId() { return id; }
    @Override public String toString() { return "/" + id; }
}
