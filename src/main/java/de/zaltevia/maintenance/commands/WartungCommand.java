/*
 * Handles the maintenance command by branching on the argument count and then on the lowercased
 * first argument. One argument gives the global reload, on, off, status and list actions. Two
 * arguments give per-server on, off and list, plus adding or removing a player on the global
 * whitelist. Three arguments give per-server add and remove. Each branch requires its own
 * "wartung.<action>" permission or "wartung.*", checks that the server exists and that the change
 * is not already in effect, delegates to the shared WartungManager and replies with a prefixed
 * configured message whose %server% and %player% placeholders are filled in. Every other form
 * falls through to sendUsage.
 */
package de.zaltevia.maintenance.commands;

import de.zaltevia.maintenance.ServerStatus;
import de.zaltevia.maintenance.WartungManager;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.Command;

public class WartungCommand extends Command {

    /**
     * Name, permission and aliases are handed unchanged to the BungeeCord Command base class; the
     * per-action checks in execute come on top of that permission.
     */
    public WartungCommand(String name, String permission, String... aliases) {
        super(name, permission, aliases);
    }

    @Override
    public void execute(CommandSender commandSender, String[] args) {
        // The count picks the form: "/wartung on" has one argument and acts globally, "/wartung on
        // lobby" has two and acts on a server, "/wartung add Steve lobby" has three.
        switch (args.length){
            case 1:
                // Matching is case-insensitive, so "ON" and "on" take the same branch.
                switch (args[0].toLowerCase()) {
                    case "reload":
                        if(commandSender.hasPermission("wartung.reload") || commandSender.hasPermission("wartung.*")){
                            // Building a new manager re-reads both YAML files and replaces the
                            // static instance, so the next line already uses the reloaded
                            // messages; changes made earlier were saved as they happened, so none
                            // are lost.
                            new WartungManager();
                            commandSender.sendMessage(WartungManager.getWartungManager().getMessage("reload"));
                        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
                        break;
                    case "on":
                        if(commandSender.hasPermission("wartung.on") || commandSender.hasPermission("wartung.*")){
                            // Checking the current state first means a repeated "on" sends an
                            // error message instead of running the kick loop again.
                            if(!WartungManager.getWartungManager().isStatus()){
                                WartungManager.getWartungManager().setStatus(true);
                                commandSender.sendMessage(WartungManager.getWartungManager().getMessage("on-global"));
                            } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("on-global-error"));
                        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
                        break;
                    case "off":
                        if(commandSender.hasPermission("wartung.off") || commandSender.hasPermission("wartung.*")){
                            // A repeated "off" gets an error message rather than saving the same
                            // value again.
                            if(WartungManager.getWartungManager().isStatus()){
                                WartungManager.getWartungManager().setStatus(false);
                                commandSender.sendMessage(WartungManager.getWartungManager().getMessage("off-global"));
                            } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("off-global-error"));
                        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
                        break;
                    case "status":
                        if(commandSender.hasPermission("wartung.status") || commandSender.hasPermission("wartung.*")){
                            // The global state comes first, followed by one line for each server.
                            if(WartungManager.getWartungManager().isStatus()) commandSender.sendMessage(WartungManager.getWartungManager().getMessage("status-global-on"));
                            else  commandSender.sendMessage(WartungManager.getWartungManager().getMessage("status-global-off"));

                            // Iterates the proxy's current servers and looks each up in the
                            // manager's map by lowercase name, so every server must have an entry
                            // there.
                            for (ServerInfo serverInfo : BungeeCord.getInstance().getServers().values()){
                                if (WartungManager.getWartungManager().getServer().get(serverInfo.getName().toLowerCase()).isStatus()) commandSender.sendMessage(WartungManager.getWartungManager().getMessage("status-server-on").replace("%server%", serverInfo.getName()));
                                else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("status-server-off").replace("%server%", serverInfo.getName()));
                            }

                        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
                        break;
                    case "list":
                        if(commandSender.hasPermission("wartung.list") || commandSender.hasPermission("wartung.*")){
                            // An empty whitelist gets a single message instead of a title with no
                            // names under it.
                            if(WartungManager.getWartungManager().getPlayers().isEmpty()) commandSender.sendMessage(WartungManager.getWartungManager().getMessage("list-global-empty"));
                            else {
                                commandSender.sendMessage(WartungManager.getWartungManager().getMessage("list-global-title"));
                                for (String player : WartungManager.getWartungManager().getPlayers()){
                                    // Names appear in lowercase, the form in which addPlayer
                                    // stores them.
                                    commandSender.sendMessage(WartungManager.getWartungManager().getMessage("list-global-player").replace("%player%", player));
                                }
                            }
                        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
                        break;
                    default:
                        sendUsage(commandSender);
                        break;
                }
                break;
            case 2:
                switch (args[0].toLowerCase()){
                    case "on":
                        if(commandSender.hasPermission("wartung.on") || commandSender.hasPermission("wartung.*")){
                            // The server must be known to the proxy before its map entry is read.
                            if(BungeeCord.getInstance().getServerInfo(args[1]) != null){
                                // Switching on only when the server is off keeps toggle from
                                // re-running its player moves.
                                if(!WartungManager.getWartungManager().getServer().get(args[1].toLowerCase()).isStatus()){
                                    // The name is passed as typed; toggle lowercases it for the
                                    // map and config keys.
                                    WartungManager.getWartungManager().toggle(args[1], true);
                                    commandSender.sendMessage(WartungManager.getWartungManager().getMessage("on-server").replace("%server%", args[1]));
                                } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("on-server-error").replace("%server%", args[1]));
                            } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noServer"));
                        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
                        break;
                    case "off":
                        if(commandSender.hasPermission("wartung.off") || commandSender.hasPermission("wartung.*")){
                            if(BungeeCord.getInstance().getServerInfo(args[1]) != null){
                                // Switching off only when the server is on avoids a pointless save
                                // and gives the sender an error message instead.
                                if(WartungManager.getWartungManager().getServer().get(args[1].toLowerCase()).isStatus()){
                                    WartungManager.getWartungManager().toggle(args[1], false);
                                    commandSender.sendMessage(WartungManager.getWartungManager().getMessage("off-server").replace("%server%", args[1]));
                                } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("off-server-error").replace("%server%", args[1]));
                            } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noServer"));
                        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
                        break;
                    case "list":
                        if(commandSender.hasPermission("wartung.list") || commandSender.hasPermission("wartung.*")){
                            if(BungeeCord.getInstance().getServerInfo(args[1]) != null){
                                // The entry is fetched once and reused for the emptiness check,
                                // the title and the loop.
                                ServerStatus serverStatus = WartungManager.getWartungManager().getServer().get(args[1].toLowerCase());

                                if(serverStatus.getPlayers().isEmpty()) commandSender.sendMessage(WartungManager.getWartungManager().getMessage("list-server-empty"));
                                else {
                                    // The title shows the name held by ServerStatus rather than
                                    // the argument as typed.
                                    commandSender.sendMessage(WartungManager.getWartungManager().getMessage("list-server-title").replace("%server%", serverStatus.getServer()));
                                    for (String player : serverStatus.getPlayers()){
                                        commandSender.sendMessage(WartungManager.getWartungManager().getMessage("list-server-player").replace("%player%", player));
                                    }
                                }
                            } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noServer"));
                        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
                        break;
                    case "add":
                        if(commandSender.hasPermission("wartung.add") || commandSender.hasPermission("wartung.*")){
                            // Lowercasing matches how names are stored, so "Steve" and "steve"
                            // count as one entry; any string is accepted, whether or not such a
                            // player is online.
                            if(!WartungManager.getWartungManager().getPlayers().contains(args[1].toLowerCase())){
                                WartungManager.getWartungManager().addPlayer(args[1]);
                                commandSender.sendMessage(WartungManager.getWartungManager().getMessage("add-global-player").replace("%player%", args[1]));
                            } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("add-global-exist"));
                        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
                        break;
                    case "remove":
                        if(commandSender.hasPermission("wartung.remove") || commandSender.hasPermission("wartung.*")){
                            // Only listed names reach removePlayer, which also kicks the player if
                            // global maintenance is on.
                            if(WartungManager.getWartungManager().getPlayers().contains(args[1].toLowerCase())){
                                WartungManager.getWartungManager().removePlayer(args[1]);
                                commandSender.sendMessage(WartungManager.getWartungManager().getMessage("remove-global-player").replace("%player%", args[1]));
                            } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("remove-global-noExist"));
                        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
                        break;
                    default:
                        sendUsage(commandSender);
                        break;
                }
                break;
            case 3:
                switch (args[0].toLowerCase()){
                    case "add":
                        if(commandSender.hasPermission("wartung.add") || commandSender.hasPermission("wartung.*")){
                            // In the three-argument form the player is the second argument and the
                            // server the third.
                            if(BungeeCord.getInstance().getServerInfo(args[2]) != null){
                                // The duplicate check uses the server's own whitelist in
                                // lowercase, matching what addPlayer(player, server) stores.
                                if(!WartungManager.getWartungManager().getServer().get(args[2].toLowerCase()).getPlayers().contains(args[1].toLowerCase())){
                                    WartungManager.getWartungManager().addPlayer(args[1], args[2]);
                                    commandSender.sendMessage(WartungManager.getWartungManager().getMessage("add-server-player").replace("%player%", args[1]).replace("%server%", args[2]));
                                } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("add-server-exist").replace("%server%", args[2]));
                            } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noServer"));
                        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
                        break;
                    case "remove":
                        if(commandSender.hasPermission("wartung.remove") || commandSender.hasPermission("wartung.*")){
                            if(BungeeCord.getInstance().getServerInfo(args[2]) != null){
                                if(WartungManager.getWartungManager().getServer().get(args[2].toLowerCase()).getPlayers().contains(args[1].toLowerCase())){
                                    // If the server is in maintenance, this can kick the player or
                                    // send them to the default server.
                                    WartungManager.getWartungManager().removePlayer(args[1], args[2]);
                                    commandSender.sendMessage(WartungManager.getWartungManager().getMessage("remove-server-player").replace("%player%", args[1]).replace("%server%", args[2]));
                                } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("remove-server-noExist").replace("%server%", args[2]));
                            } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noServer"));
                        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
                        break;
                    default:
                        sendUsage(commandSender);
                        break;
                }
                break;
            // No arguments or more than three arguments also end up at the usage text.
            default:
                sendUsage(commandSender);
                break;
        }
    }

    private void sendUsage(CommandSender commandSender) {
        // The usage text itself needs "wartung.help" or "wartung.*"; without either, even a
        // mistyped command only gets the noPermission message.
        if(commandSender.hasPermission("wartung.help") || commandSender.hasPermission("wartung.*")){
            // Each of the six lines goes through getMessage, so each carries the configured
            // prefix.
            commandSender.sendMessage(WartungManager.getWartungManager().getMessage("usage-title"));
            commandSender.sendMessage(WartungManager.getWartungManager().getMessage("usage-toggle"));
            commandSender.sendMessage(WartungManager.getWartungManager().getMessage("usage-status"));
            commandSender.sendMessage(WartungManager.getWartungManager().getMessage("usage-add"));
            commandSender.sendMessage(WartungManager.getWartungManager().getMessage("usage-list"));
            commandSender.sendMessage(WartungManager.getWartungManager().getMessage("usage-reload"));
        } else commandSender.sendMessage(WartungManager.getWartungManager().getMessage("noPermission"));
    }
}
