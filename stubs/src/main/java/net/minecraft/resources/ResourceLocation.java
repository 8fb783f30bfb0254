// Stand-in for Minecraft 1.20.1's ResourceLocation (host API), parsing and comparing for real.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace, path;

    public ResourceLocation(String namespace, String path) {
        // Bad characters raise IllegalArgumentException in this stub, whereas vanilla throws its
        // own ResourceLocationException, which is not an IllegalArgumentException.
        if (!valid(namespace, "_-.") || !valid(path, "_-./")) throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        this.namespace = namespace; this.path = path;
    }
    public ResourceLocation(String id) { this(id.indexOf(':') > 0 ? id.substring(0, id.indexOf(':')) : "minecraft", id.substring(id.indexOf(':') + 1)); }

    public static ResourceLocation m_135820_(String id) { // tryParse: null when invalid
        try { return id == null ? null : new ResourceLocation(id); } catch (IllegalArgumentException e) { return null; }
    }
    public static boolean isAllowedInResourceLocation(char c) { return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || "_:/.-".indexOf(c) >= 0; }
    private static boolean valid(String s, String extra) { return s.chars().allMatch(c -> c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || extra.indexOf(c) >= 0); }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
}
