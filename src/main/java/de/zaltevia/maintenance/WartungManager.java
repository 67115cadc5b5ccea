/*
 * Loads two YAML files from the plugin data folder: config.yml supplies language-specific
 * messages, a default server and MOTD settings, and server.yml supplies the global maintenance
 * flag and whitelist plus a flag and whitelist per proxy server. These values are held in memory.
 * Every mutating method updates the in-memory list, map or flag, writes the same value into the
 * server.yml configuration and then saves the file. Switching maintenance on, or removing someone
 * from a whitelist, kicks or redirects online players who lack a bypass permission or whitelist
 * entry. The constructor registers itself as the static instance that commands reach through
 * getWartungManager.
 */
package de.zaltevia.maintenance;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class WartungManager {

    /**
     * Every constructor call overwrites this, so getWartungManager always returns the most
     * recently created manager; a reload replaces it.
     */
    protected static WartungManager wartungManager;

    /**
     * Message key to raw text for the configured language; '&' colour codes stay untranslated
     * until getDisplay or getMessage.
     */
    private final Map<String, String> messages;

    /**
     * Keyed by lowercase server name and filled once per proxy server in the constructor, so a
     * server added to the proxy later has no entry until a new manager is built.
     */
    private final Map<String, ServerStatus> server;

    /**
     * Global maintenance flag, mirrored to "global.status" in server.yml.
     */
    private boolean status;
    /**
     * Lowercase names of players let in during global maintenance, mirrored to "global.players".
     */
    private final List<String> players;

    /**
     * Null when the configured name is not a server known to the proxy.
     */
    private String defaultServer;

    private final boolean changeMotd;
    private final String motd;

    private final File file;
    private final File serverFile;

    private Configuration cfg, serverCfg;

    public WartungManager() {
        wartungManager = this;
        messages = new HashMap<>();

        file = new File(Main.getPlugin().getDataFolder(), "config.yml");
        try {
            // A missing file is created empty so load succeeds; the getters then fall back to
            // their empty defaults.
            if (!file.exists()) file.createNewFile();
            cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        serverFile = new File(Main.getPlugin().getDataFolder(), "server.yml");
        try {
            if (!serverFile.exists()) serverFile.createNewFile();
            serverCfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(serverFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Nachrichten in die Zwischen-Hashmap verschieben.
        String language = cfg.getString("language");
        // Reads the section "messages-<language>", e.g. language "de" reads "messages-de"; that
        // section must exist or getKeys is called on nothing.
        for (String key : cfg.getSection("messages-" + language).getKeys()) {
            messages.put(key, cfg.getString("messages-" + language + "." + key));
        }

        this.defaultServer = cfg.getString("default-server");
        // An unknown name is reset to null so later code only has to test for null.
        if (BungeeCord.getInstance().getServerInfo(this.defaultServer) == null) this.defaultServer = null;

        // Globaler MOTD.
        this.changeMotd = cfg.getBoolean("change-motd");
        // Colour codes are translated once here rather than on every ping.
        this.motd = ChatColor.translateAlternateColorCodes('&',cfg.getString("motd"));

        // Globale Werte.
        status = serverCfg.getBoolean("global.status");
        players = serverCfg.getStringList("global.players");

        // Server Objekte Laden.
        server = new HashMap<>();
        for (ServerInfo serverInfo : BungeeCord.getInstance().getServers().values()) {
            // Per-server sections are keyed by lowercase name; a server without a section starts
            // out of maintenance with an empty whitelist.
            if (serverCfg.contains(serverInfo.getName().toLowerCase())) {
                server.put(serverInfo.getName().toLowerCase(), new ServerStatus(serverInfo.getName(), serverCfg.getBoolean(serverInfo.getName().toLowerCase() + ".status"), serverCfg.getStringList(serverInfo.getName().toLowerCase() + ".players")));
            } else {
                server.put(serverInfo.getName().toLowerCase(), new ServerStatus(serverInfo.getName(), false, new ArrayList<>()));
            }
        }
    }

    /**
     * Fügt einen Spieler auf der liste hinzu.
     * @param player Der Spieler, der zur Liste hinzugefügt werden soll.
     */
    public void addPlayer(String player){
        // Stored lowercase so the command's contains checks match any capitalisation; no duplicate
        // check happens here, the caller does it.
        players.add(player.toLowerCase());
        serverCfg.set("global.players", players);
        saveServer();
    }
    public void addPlayer(String player, String server){
        // The server name is lowercased for the map lookup, so the server must have been present
        // when this manager was built.
        this.server.get(server.toLowerCase()).getPlayers().add(player.toLowerCase());
        serverCfg.set(server.toLowerCase() + ".players", this.server.get(server.toLowerCase()).getPlayers());
        saveServer();
    }

    /**
     * Entfernt einen Spieler von der liste.
     * @param player Der Spieler der auf die liste entfernt werden soll.
     */
    public void removePlayer(String player){
        // Removing a player while global maintenance is on kicks them at once unless they hold
        // "wartung.*" or "wartung.bypass".
        ProxiedPlayer proxiedPlayer = BungeeCord.getInstance().getPlayer(player);
        if (proxiedPlayer != null){
            if(!proxiedPlayer.hasPermission("wartung.*") && !proxiedPlayer.hasPermission("wartung.bypass") && status) proxiedPlayer.disconnect(getWartungManager().getDisplay("kick-screen"));
        }
        this.players.remove(player.toLowerCase());
        serverCfg.set("global.players", this.players);
        saveServer();
    }
    public void removePlayer(String player, String server){
        ProxiedPlayer proxiedPlayer = BungeeCord.getInstance().getPlayer(player);
        if (proxiedPlayer != null) {
            // This only applies while that server is in maintenance. A player without a bypass is
            // kicked when there is no default server, this is the default, or the default is itself
            // in maintenance, and sent to the default server otherwise.
            if(this.getServer().get(server.toLowerCase()).isStatus()){
                if(!proxiedPlayer.hasPermission("wartung.*") && !proxiedPlayer.hasPermission("wartung.bypass") && !proxiedPlayer.hasPermission("wartung.bypass." + server.toLowerCase())){
                    if (defaultServer == null || server.equalsIgnoreCase(defaultServer) || this.getServer().get(defaultServer.toLowerCase()).isStatus()) {
                        proxiedPlayer.disconnect(getWartungManager().getDisplay("kick-screen"));
                    } else {
                        proxiedPlayer.connect(BungeeCord.getInstance().getServerInfo(this.defaultServer));
                    }
                }
            }
        }
        // The whitelist is updated and saved whether or not the player was online.
        this.server.get(server.toLowerCase()).getPlayers().remove(player.toLowerCase());
        serverCfg.set(server.toLowerCase() + ".players", this.server.get(server.toLowerCase()).getPlayers());
        saveServer();
    }

    /**
     * Wartungsmodus an - / ausschalten.
     * @param status True Wenn die Wartung an sein soll / False wenn die Wartung aus sein soll.
     */
    public void toggle(String server, boolean status){

        // Only switching on moves players; switching off just stores the flag.
        if (status){
            for (ProxiedPlayer proxiedPlayer : BungeeCord.getInstance().getServerInfo(server).getPlayers()){
                // Players kept on the server hold "wartung.*", "wartung.bypass", the server bypass
                // such as "wartung.bypass.lobby", or are on this server's whitelist; the global
                // whitelist is not consulted.
                if(!proxiedPlayer.hasPermission("wartung.*") && !proxiedPlayer.hasPermission("wartung.bypass") && !proxiedPlayer.hasPermission("wartung.bypass." + server.toLowerCase()) && !this.getServer().get(server.toLowerCase()).getPlayers().contains(proxiedPlayer.getName().toLowerCase())){
                    // Redirect needs a default server that differs from this one; e.g. toggling
                    // "Lobby" with default "lobby" kicks, since the comparison ignores case.
                    if (defaultServer != null && !server.equalsIgnoreCase(defaultServer)) {
                        if(this.getServer().get(defaultServer.toLowerCase()).isStatus()){
                            proxiedPlayer.disconnect(getDisplay("kick-screen"));
                        } else {
                            proxiedPlayer.connect(BungeeCord.getInstance().getServerInfo(defaultServer));
                            proxiedPlayer.sendMessage(getMessage("ingame-kick-message").replace("%server%", server));
                        }
                    } else {
                        proxiedPlayer.disconnect(getDisplay("kick-screen"));
                    }
                }
            }
        }
        // The flag is stored only after the players have been handled.
        this.server.get(server.toLowerCase()).setStatus(status);
        serverCfg.set(server.toLowerCase() + ".status", status);
        saveServer();
    }

    /**
     * Writes the whole server.yml; an IOException is printed and swallowed, so memory and file can
     * then differ.
     */
    private void saveServer() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(serverCfg, serverFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getDisplay(String s){
        // "%n" becomes a line break for multi-line screens such as the kick screen; no prefix is
        // added.
        return ChatColor.translateAlternateColorCodes('&', messages.get(s).replace("%n", "\n"));
    }

    public String getMessage(String s){
        // The prefix is joined before translation, so "&7[W] " plus "&aOn" yields grey then green
        // text.
        return ChatColor.translateAlternateColorCodes('&', messages.get("prefix") + messages.get(s));
    }

    public void setStatus(boolean status) {
        if (status) {
            for (ProxiedPlayer proxiedPlayer : BungeeCord.getInstance().getPlayers()){
                // Unlike toggle, this checks the global whitelist and ignores per-server bypass
                // permissions.
                if(!(proxiedPlayer.hasPermission("wartung.bypass") || proxiedPlayer.hasPermission("wartung.*") || players.contains(proxiedPlayer.getName().toLowerCase())))
                    proxiedPlayer.disconnect(getDisplay("kick-screen"));
            }
        }
        this.status = status;
        serverCfg.set("global.status", status);
        saveServer();
    }

    public boolean isStatus() {
        return status;
    }

    /**
     * Returns the live list that add and remove change.
     */
    public List<String> getPlayers() {
        return players;
    }

    public Map<String, ServerStatus> getServer() {
        return server;
    }

    public boolean isChangeMotd() {
        return changeMotd;
    }

    public String getMotd() {
        return motd;
    }

    public String getDefaultServer() {
        return defaultServer;
    }

    /**
     * Null until the first manager has been constructed.
     */
    public static WartungManager getWartungManager() {
        return wartungManager;
    }
}
