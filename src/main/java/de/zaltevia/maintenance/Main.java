/*
 * Enables the plug-in on the proxy: it stores the instance for getPlugin, copies the bundled
 * config.yml into the data folder when none is there, creates a WartungManager, and then registers
 * the wartung command and the connect and ping listeners, so all of these start after the config
 * file exists.
 */
package de.zaltevia.maintenance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import de.zaltevia.maintenance.commands.WartungCommand;
import de.zaltevia.maintenance.listener.ConnectListener;
import de.zaltevia.maintenance.listener.PingListener;

import net.md_5.bungee.api.plugin.Plugin;

public class Main extends Plugin {

    private static Main plugin;

    @Override
    public void onEnable() {
        plugin = this;

        // Standard-Config aus dem Jar kopieren, wenn sie fehlt.
        getDataFolder().mkdirs();
        File config = new File(getDataFolder(), "config.yml");
        if (!config.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, config.toPath());
            } catch (IOException e) {
                // A failed copy is only printed, and enabling goes on, so the manager and both
                // listeners are still registered.
                e.printStackTrace();
            }
        }

        new WartungManager();

        // No command permission: each subcommand checks its own and answers "noPermission".
        getProxy().getPluginManager().registerCommand(this, new WartungCommand("wartung", null));
        getProxy().getPluginManager().registerListener(this, new ConnectListener());
        getProxy().getPluginManager().registerListener(this, new PingListener());
    }

    public static Main getPlugin() {
        return plugin;
    }
}
