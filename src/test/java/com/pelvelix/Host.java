package com.pelvelix;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandinServer;

/**
 * The stand-in host with ReportSystem loaded from the class path, in a fresh folder, the way the
 * tests drive it: console lines in, printed lines out.
 */
public class Host implements AutoCloseable {

    public final List<String> out = new CopyOnWriteArrayList<>();
    public final File dir;
    private final StandinServer server;

    /**
     * settings are path/value pairs written over the bundled config.yml before the start. The
     * update check is off unless a test turns it on, since Modrinth cannot be reached here.
     */
    public Host(Object... settings) throws Exception {
        dir = Files.createTempDirectory("rs-host").toFile();
        File dataFolder = new File(dir, "plugins/ReportSystem");
        dataFolder.mkdirs();
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new InputStreamReader(
                Host.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        cfg.set("update-checker.enabled", false);
        for (int i = 0; i < settings.length; i += 2) cfg.set((String) settings[i], settings[i + 1]);
        cfg.save(new File(dataFolder, "config.yml"));
        server = new StandinServer(dir, out::add);
        server.loadPlugin(Host.class.getClassLoader());
    }

    /** Runs console lines and returns what they printed, one line each. */
    public String run(String... lines) {
        int from = out.size();
        for (String line : lines) server.run(line);
        return String.join("\n", out.subList(from, out.size()));
    }

    /** Runs console lines back to back in one main-thread task, like clicks that arrive within one tick. */
    public String runInOneTick(String... lines) {
        int from = out.size();
        Bukkit.getScheduler().runTask(plugin(), () -> {
            for (String line : lines) server.run(line);
        });
        run("# waits for that task and the work it started");
        return String.join("\n", out.subList(from, out.size()));
    }

    public ReportSystem plugin() {
        return (ReportSystem) Bukkit.getPluginManager().getPlugin("ReportSystem");
    }

    @Override
    public void close() {
        server.stop();
    }
}
