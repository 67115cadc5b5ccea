/*
 * Replaces the proxy's server-list description with the configured maintenance text when both the
 * maintenance status and the change-MOTD option are set on the WartungManager singleton; otherwise
 * the ping response is left as it is.
 */
package de.zaltevia.maintenance.listener;

import de.zaltevia.maintenance.WartungManager;

import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class PingListener implements Listener {

    /**
     * The lowest priority runs this first, so later listeners can still change the response.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPing(ProxyPingEvent e) {
        if (WartungManager.getWartungManager().isStatus()) {
            if (WartungManager.getWartungManager().isChangeMotd()) {
                var serverPing = e.getResponse();
                // Each literal %n in the stored text becomes a real newline, so the configured
                // text can span several lines.
                serverPing.setDescription(WartungManager.getWartungManager().getMotd().replace("%n", "\n"));
                e.setResponse(serverPing);
            }
        }
    }

}
