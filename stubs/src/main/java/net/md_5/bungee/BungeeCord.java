/*
 * Stand-in for the BungeeCord proxy, which no registry here serves. It opens no network port: it
 * knows the servers named on its command line, loads the plug-ins in ./plugins through the API's
 * own PluginManager and reads typed lines from standard input until it ends (see README.md).
 * Only the members that the plug-in and the API's PluginManager call are answered; every other
 * one throws UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

    private final Logger logger = Logger.getLogger("Proxy");
    private final File pluginsFolder = new File("plugins");
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    /** Every player on the proxy and the server it is on, null while it is still joining. */
    private final Map<ProxiedPlayer, ServerInfo> online = new LinkedHashMap<>();
    private final CommandSender console = stub(CommandSender.class, (self, method, args) -> switch (method) {
        case "getName()", "toString()" -> "CONSOLE";
        case "hasPermission(String)" -> true;
        case "sendMessage(String)" -> print(args[0]);
        default -> throw unsupported(method);
    });
    private final ProxyConfig config = stub(ProxyConfig.class, (self, method, args) -> switch (method) {
        case "isLogCommands()" -> false;
        default -> throw unsupported(method);
    });
    private final PluginManager pluginManager;

    private BungeeCord(String[] serverNames) {
        ProxyServer.setInstance(this);
        for (String name : serverNames) servers.put(name, server(name));
        pluginManager = new PluginManager(this);
        pluginsFolder.mkdirs();
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    /**
     * java -jar stand-in.jar SERVER... ; then one line at a time: join, connect, chat, ping or a
     * console command.
     */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        BungeeCord proxy = new BungeeCord(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                proxy.handle(line.trim());
            } catch (RuntimeException e) {
                proxy.logger.log(Level.SEVERE, "Error on line: " + line, e);
            }
        }
    }

    private void handle(String line) {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join" -> {
                ProxiedPlayer player = player(words[1], Set.copyOf(Arrays.asList(words).subList(3, words.length)));
                online.put(player, null);
                // A join fires only ServerConnectEvent with reason JOIN_PROXY in this stub;
                // BungeeCord fires LoginEvent and PostLoginEvent first.
                connect(player, getServerInfo(words[2]), ServerConnectEvent.Reason.JOIN_PROXY);
            }
            case "connect" -> connect(getPlayer(words[1]), getServerInfo(words[2]), ServerConnectEvent.Reason.COMMAND);
            case "chat" -> dispatch(getPlayer(words[1]), line.substring(line.indexOf('/') + 1));
            case "ping" -> {
                ServerPing ping = new ServerPing();
                ping.setDescription("Stand-in proxy");
                // The event gets a null connection here, where BungeeCord passes the pinging
                // PendingConnection, so a listener reading it fails in this stub.
                pluginManager.callEvent(new ProxyPingEvent(null, ping, (event, error) -> print("motd: " + event.getResponse().getDescription())));
            }
            default -> dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (!pluginManager.dispatchCommand(sender, commandLine)) print("Command not found");
    }

    /** Fires the ServerConnectEvent and, unless it is cancelled or the player was disconnected, moves the player. */
    private Object connect(ProxiedPlayer player, ServerInfo target, ServerConnectEvent.Reason reason) {
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player, target, reason));
        if (!event.isCancelled() && online.containsKey(player)) {
            online.put(player, event.getTarget());
            print(player.getName() + " connected to " + event.getTarget().getName());
        }
        return null;
    }

    private ServerInfo server(String name) {
        return stub(ServerInfo.class, (self, method, args) -> switch (method) {
            case "getName()", "toString()" -> name;
            case "getPlayers()" -> online.keySet().stream().filter(player -> online.get(player) == self).collect(Collectors.toList());
            default -> throw unsupported(method);
        });
    }

    private ProxiedPlayer player(String name, Set<String> permissions) {
        return stub(ProxiedPlayer.class, (self, method, args) -> switch (method) {
            case "getName()", "toString()" -> name;
            // Exact membership in the names typed after join, with no PermissionCheckEvent, which
            // BungeeCord fires so plug-ins can change the answer.
            case "hasPermission(String)" -> permissions.contains(args[0]);
            case "sendMessage(String)" -> print("[" + name + "] " + args[0]);
            case "connect(ServerInfo)" -> connect((ProxiedPlayer) self, (ServerInfo) args[0], ServerConnectEvent.Reason.PLUGIN);
            // The player leaves the map at once and no PlayerDisconnectEvent is fired, while
            // BungeeCord closes the connection and fires that event afterwards.
            case "disconnect(String)" -> {
                online.remove(self);
                yield print(name + " disconnected: " + args[0]);
            }
            default -> throw unsupported(method);
        });
    }

    private interface Answer {
        Object answer(Object self, String method, Object[] args);
    }

    /** Implements an interface of the API by the members that the answer knows, named with their parameter types. */
    private static <T> T stub(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            String signature = method.getName() + Arrays.stream(method.getParameterTypes())
                    .map(Class::getSimpleName).collect(Collectors.joining(",", "(", ")"));
            return switch (signature) {
                case "hashCode()" -> System.identityHashCode(self);
                case "equals(Object)" -> self == args[0];
                default -> answer.answer(self, signature, args);
            };
        }));
    }

    private static Object print(Object line) {
        System.out.println(line);
        return null;
    }

    private static UnsupportedOperationException unsupported(String member) {
        return new UnsupportedOperationException(member + " is not in the stand-in proxy");
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return List.copyOf(online.keySet());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return online.keySet().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.values().stream().filter(server -> server.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty in this stub; BungeeCord takes the disabled commands from its config.yml.
        return List.of();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Gives back the key itself; BungeeCord looks it up in its message bundle and formats the
        // arguments into it.
        return name;
    }

    // Not called by the plug-in or the PluginManager.
    @Override public String getName() { throw unsupported("getName"); }
    @Override public String getVersion() { throw unsupported("getVersion"); }
    @Override public CommandSender getConsole() { throw unsupported("getConsole"); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported("getPlayer(UUID)"); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported("getConfigurationAdapter"); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported("setConfigurationAdapter"); }
    @Override public ReconnectHandler getReconnectHandler() { throw unsupported("getReconnectHandler"); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported("setReconnectHandler"); }
    @Override public void stop() { throw unsupported("stop"); }
    @Override public void stop(String reason) { throw unsupported("stop"); }
    @Override public void registerChannel(String channel) { throw unsupported("registerChannel"); }
    @Override public void unregisterChannel(String channel) { throw unsupported("unregisterChannel"); }
    @Override public Collection<String> getChannels() { throw unsupported("getChannels"); }
    @Override public String getGameVersion() { throw unsupported("getGameVersion"); }
    @Override public int getProtocolVersion() { throw unsupported("getProtocolVersion"); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported("constructServerInfo"); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported("constructServerInfo"); }
    @Override public TaskScheduler getScheduler() { throw unsupported("getScheduler"); }
    @Override public int getOnlineCount() { throw unsupported("getOnlineCount"); }
    @Override public void broadcast(String message) { throw unsupported("broadcast"); }
    @Override public void broadcast(BaseComponent... message) { throw unsupported("broadcast"); }
    @Override public void broadcast(BaseComponent message) { throw unsupported("broadcast"); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw unsupported("matchPlayer"); }
    @Override public Title createTitle() { throw unsupported("createTitle"); }
    @Override public Unsafe unsafe() { throw unsupported("unsafe"); }
}
