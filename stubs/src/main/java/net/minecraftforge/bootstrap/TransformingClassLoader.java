// Stand-in for Forge's transforming class loader (host): the JVM system class loader that weaves Mixin into game and mod classes.
package net.minecraftforge.bootstrap;

import java.io.IOException;
import java.io.InputStream;

/**
 * Defines net.minecraft, net.minecraftforge, com.mojang and com.lanlaza classes itself (child-first), each passed
 * through Mixin's transformer (Mixin boots on the first one). Everything else comes from the parent, and so do this
 * loader and the Mixin service (MixinHost*, MixinProperties), which must be one copy for the JVM. ModLoader and
 * ServerConsole are defined here like the game, so what they touch is the woven copy the mod sees.
 */
public class TransformingClassLoader extends ClassLoader {
    static { registerAsParallelCapable(); }

    public TransformingClassLoader(ClassLoader parent) { super(parent); }

    static boolean owned(String name) {
        if (name.startsWith("net.minecraftforge.bootstrap.")) {
            return !name.startsWith("net.minecraftforge.bootstrap.TransformingClassLoader") && !name.startsWith("net.minecraftforge.bootstrap.Mixin");
        }
        return name.startsWith("net.minecraft.") || name.startsWith("net.minecraftforge.") || name.startsWith("com.mojang.") || name.startsWith("com.lanlaza.");
    }

    /** The class file as the parent sees it, or null. Names may use '.' or '/'. */
    static byte[] bytes(ClassLoader from, String name) throws IOException {
        try (InputStream in = from.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!owned(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] b;
                try { b = bytes(getParent(), name); } catch (IOException e) { throw new ClassNotFoundException(name, e); }
                if (b == null) throw new ClassNotFoundException(name);
                b = MixinHost.transform(name, b);
                c = defineClass(name, b, 0, b.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
