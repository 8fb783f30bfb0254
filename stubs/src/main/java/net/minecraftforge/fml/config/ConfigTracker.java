// Stand-in for Forge's ConfigTracker (host): loads each SERVER config from <world>/serverconfig with night-config.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public class ConfigTracker {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final List<ModConfig> CONFIGS = new CopyOnWriteArrayList<>();

    /**
     * Keeps a second config with the same file name; Forge's tracker throws on such a conflict.
     */
    public static void register(ModConfig config) { CONFIGS.add(config); }

    /** Reads <worldDir>/serverconfig/<file> of every SERVER config, writing defaults (with comments) where missing or invalid. */
    public static void loadServerConfigs(Path worldDir) {
        for (ModConfig mc : CONFIGS) {
            if (mc.getType() == ModConfig.Type.SERVER) load(mc, worldDir.resolve("serverconfig").resolve(mc.getFileName()));
        }
    }

    private static void load(ModConfig mc, Path file) {
        try {
            Files.createDirectories(file.getParent());
            boolean existed = Files.exists(file);
            CommentedFileConfig cfg = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
            try {
                cfg.load();
            } catch (ParsingException e) {
                Path backup = file.resolveSibling(file.getFileName() + ".bak");
                LOGGER.warn("Config {} could not be read ({}); moved to {} and replaced with defaults", file, e.getMessage(), backup);
                Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
                cfg.clear();
                existed = false;
            }
            if (mc.getSpec().correct(cfg) || !existed) cfg.save();
            // Closes the file without watching it, so later edits are not read; Forge reloads
            // changed config files.
            cfg.close();
            mc.getSpec().setConfig(cfg);
            LOGGER.info("Loaded {} config {}", mc.getModId(), file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
