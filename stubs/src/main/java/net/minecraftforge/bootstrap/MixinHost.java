// Stand-in for Forge's ModLauncher Mixin service (host): lets the real Mixin library weave through TransformingClassLoader.
package net.minecraftforge.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.*;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.*;

/** Registered in META-INF/services; loaded by the parent loader, so one copy serves the whole JVM. */
public class MixinHost extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    public static final String CONFIG = "lanlaza.mixins.json";
    private static final ClassLoader PARENT = MixinHost.class.getClassLoader();
    private static IMixinTransformerFactory factory;
    private static volatile IMixinTransformer transformer;
    private static boolean booting;

    /** Boots Mixin once: init, add the mod's config, go to INIT then DEFAULT, create the transformer. */
    public static synchronized void boot() {
        if (transformer != null || booting) return;
        booting = true;
        try {
            MixinBootstrap.init();
            Mixins.addConfiguration(CONFIG);
            Method goTo = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            goTo.setAccessible(true);
            goTo.invoke(null, MixinEnvironment.Phase.INIT);
            goTo.invoke(null, MixinEnvironment.Phase.DEFAULT);
            if (factory == null) throw new IllegalStateException("Mixin offered no transformer factory");
            transformer = factory.createTransformer();
            LoggerFactory.getLogger("mixin").info("Mixin {} booted with {}", MixinBootstrap.VERSION, CONFIG);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin boot failed", e);
        } finally {
            booting = false;
        }
    }

    /** Weaves a class about to be defined (untouched while Mixin itself is booting). */
    static byte[] transform(String name, byte[] bytes) {
        if (transformer == null) boot();
        IMixinTransformer t = transformer;
        return t == null ? bytes : t.transformClassBytes(name, name, bytes);
    }

    @Override public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory f) factory = f;
        super.offer(internal);
    }

    @Override public String getName() { return "LanlaZa stand-in host"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(Side.class.getName()); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return PARENT.getResourceAsStream(name); }

    // IClassProvider: classes come from the system loader, i.e. woven when TransformingClassLoader is installed.
    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), init, ClassLoader.getSystemClassLoader());
    }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), init, PARENT);
    }

    // IClassBytecodeProvider: the untransformed class file from the class path.
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
    /**
     * The runTransformers flag is ignored and the node always comes from the class file as stored,
     * whereas Mixin's bytecode provider interface asks for transformers to be run when it is true.
     */
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        byte[] b = TransformingClassLoader.bytes(PARENT, name);
        if (b == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(b).accept(node, readerFlags);
        return node;
    }

    /** Mixin's log goes to slf4j. */
    @Override protected ILogger createLogger(String name) {
        Logger log = LoggerFactory.getLogger(name);
        return new LoggerAdapterAbstract(name) {
            @Override public String getType() { return "slf4j"; }
            @Override public void catching(Level level, Throwable t) { log(level, "Catching", t); }
            @Override public void log(Level level, String message, Object... params) {
                switch (level) {
                    case FATAL, ERROR -> log.error(message, params);
                    case WARN -> log.warn(message, params);
                    case INFO -> log.info(message, params);
                    case DEBUG -> log.debug(message, params);
                    default -> log.trace(message, params);
                }
            }
            @Override public void log(Level level, String message, Throwable t) { log(level, message, new Object[] {t}); }
            @Override public <T extends Throwable> T throwing(T t) { log(Level.WARN, "Throwing", t); return t; }
        };
    }

    /** Tells Mixin which side this is: a dedicated server. */
    public static class Side extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
        @Override public void init() {}
        @Override public String getSideName() { return "SERVER"; }
        @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    }
}
