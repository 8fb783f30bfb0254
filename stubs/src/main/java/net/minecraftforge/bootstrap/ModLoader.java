// Stand-in for FML's mod loading (host): finds the mod through META-INF/mods.toml, constructs it, registers its event subscribers.
package net.minecraftforge.bootstrap;

import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;

public class ModLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;", SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    /** Where @EventBusSubscriber(bus = MOD) classes go (the mod's own lifecycle bus in Forge). */
    public static final IEventBus MOD_BUS = new EventBus();
    private static boolean loaded;

    /** Boots Mixin and loads every mod on the class path (jar or classes folder holding META-INF/mods.toml) once. */
    public static synchronized void loadMods() {
        if (loaded) return;
        loaded = true;
        MixinHost.boot();
        try {
            for (URL toml : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml"))) {
                String u = toml.toString();
                try (FileSystem jar = u.startsWith("jar:") ? FileSystems.newFileSystem(Path.of(URI.create(u.substring(4, u.indexOf("!/"))))) : null) {
                    load(jar != null ? jar.getPath("/") : Path.of(toml.toURI()).getParent().getParent());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }

    private static void load(Path root) throws Exception {
        List<String> modIds = new ArrayList<>();
        try (Reader in = Files.newBufferedReader(root.resolve("META-INF/mods.toml"))) {
            for (Config mod : new TomlParser().parse(in).<List<Config>>get("mods")) {
                modIds.add(mod.get("modId"));
                // The version is stored exactly as written, so a placeholder such as
                // ${file.jarVersion} stays as that text; FML replaces it with the jar manifest's
                // Implementation-Version.
                ModList.get().add(mod.get("modId"), String.valueOf(mod.<Object>getOrElse("version", "0")));
            }
        }
        // Annotations are read from the class files, so no class (least of all a mixin) is loaded just to look at it.
        TreeMap<String, List<String>> annotated = new TreeMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(p)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                List<String> descs = node.visibleAnnotations == null ? List.of() : node.visibleAnnotations.stream().map((AnnotationNode a) -> a.desc).toList();
                if (descs.contains(MOD) || descs.contains(SUBSCRIBER)) annotated.put(node.name.replace('/', '.'), descs);
            }
        }
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (var e : annotated.entrySet()) {
            if (!e.getValue().contains(MOD)) continue;
            Class<?> cls = Class.forName(e.getKey(), true, loader);
            String id = cls.getAnnotation(Mod.class).value();
            if (!modIds.contains(id)) throw new IllegalStateException("@Mod(\"" + id + "\") is not listed in mods.toml");
            ModLoadingContext.get().setActiveModId(id);
            cls.getDeclaredConstructor().newInstance();
            LOGGER.info("Constructed mod {} ({})", id, cls.getName());
        }
        int count = 0;
        for (var e : annotated.entrySet()) {
            if (!e.getValue().contains(SUBSCRIBER)) continue;
            Class<?> cls = Class.forName(e.getKey(), true, loader);
            // The subscriber's modid is never read here, so every matching class under this root
            // is registered; Forge registers a subscriber only for the mod its modid names.
            Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            if (!Arrays.asList(sub.value()).contains(Dist.DEDICATED_SERVER)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? MOD_BUS : MinecraftForge.EVENT_BUS).register(cls);
            count++;
        }
        LOGGER.info("Loaded mods {} from {}: {} event subscriber classes", modIds, root.toUri(), count);
    }
}
