/*
 * Gates player connections on maintenance state held by the shared WartungManager singleton,
 * checked first for the whole proxy and then for the target server. On a first join, a blocked
 * player is either kicked with the join screen or redirected to the default server. On a later
 * server switch, the switch is cancelled and a message is sent instead. Each check lets a player
 * through if they hold the wildcard or bypass permission, or if their lowercased name is in the
 * matching allowed-player list.
 */
package de.zaltevia.maintenance.listener;

import de.zaltevia.maintenance.WartungManager;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ConnectListener implements Listener {

    @EventHandler
    public void onConnect(ServerConnectEvent e) {
        // JOIN_PROXY marks the first connection after login; any other reason is a switch by a
        // player already on the proxy, handled in the else branch.
        if (e.getReason() == ServerConnectEvent.Reason.JOIN_PROXY) {
            // Stays true unless the global check kicks the player, so the per-server check is
            // skipped for someone already disconnected.
            var access = true;

            if (WartungManager.getWartungManager().isStatus()) {
                if (!e.getPlayer().hasPermission("wartung.*") && !e.getPlayer().hasPermission("wartung.bypass")
                        && !WartungManager.getWartungManager().getPlayers().contains(e.getPlayer().getName().toLowerCase())) {
                    e.getPlayer().disconnect(WartungManager.getWartungManager().getDisplay("join-screen"));
                    access = false;
                }
            }

            if (access) {
                // Per-server entries are keyed by lowercased server name, so the target name is
                // lowercased before lookup.
                var serverStatus = WartungManager.getWartungManager().getServer().get
                        (e.getTarget().getName().toLowerCase());
                if (serverStatus.isStatus()) {
                    // A per-server permission built from the stored server name, such as
                    // wartung.bypass.lobby, also admits the player.
                    if (!e.getPlayer().hasPermission("wartung.*") && !e.getPlayer().hasPermission("wartung.bypass")
                            && !e.getPlayer().hasPermission("wartung.bypass." + serverStatus.getServer().toLowerCase())
                            && !serverStatus.getPlayers().contains(e.getPlayer().getName().toLowerCase())) {
                        // A blocked player aimed at the default server, or with no default server
                        // set, is kicked, since there is nowhere else to send them.
                        if (WartungManager.getWartungManager().getDefaultServer() == null
                                || WartungManager.getWartungManager().getDefaultServer().equalsIgnoreCase(e.getTarget().getName())) {
                            e.getPlayer().disconnect(WartungManager.getWartungManager().getDisplay("join-screen"));
                        } else {
                            // The default server's own entry is checked, so a blocked player is
                            // not redirected to a server that is also in maintenance.
                            if (WartungManager.getWartungManager().getServer().get(WartungManager.getWartungManager().
                                    getDefaultServer().toLowerCase()).isStatus()) {
                                e.getPlayer().disconnect(WartungManager.getWartungManager().getDisplay("join-screen"));
                            } else {
                                // Changing this event's target instead of cancelling it lets the
                                // join go on to the default server.
                                e.setTarget(BungeeCord.getInstance().getServerInfo(WartungManager.getWartungManager().getDefaultServer()));
                            }
                        }
                    }
                }
            }


        } else {
            var serverStatus = WartungManager.getWartungManager().getServer().get
                    (e.getTarget().getName().toLowerCase());
            if (serverStatus.isStatus()) {
                if (!e.getPlayer().hasPermission("wartung.*") && !e.getPlayer().hasPermission("wartung.bypass")
                        && !e.getPlayer().hasPermission("wartung.bypass." + serverStatus.getServer().toLowerCase())
                        && !serverStatus.getPlayers().contains(e.getPlayer().getName().toLowerCase())) {
                    // Cancelling keeps the player on their current server, so they get a message
                    // rather than a disconnect.
                    e.setCancelled(true);
                    e.getPlayer().sendMessage(WartungManager.getWartungManager().getMessage("ingame-connect-message"));
                }
            }
        }
    }

}
