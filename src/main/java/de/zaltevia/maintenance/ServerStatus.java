package de.zaltevia.maintenance;

import java.util.List;

/**
 * The maintenance state of one proxy server: its name as the proxy spells it, whether it is in
 * maintenance, and the lowercased names that may still enter it.
 */
public class ServerStatus {

    private final String server;
    private boolean status;
    private final List<String> players;

    public ServerStatus(String server, boolean status, List<String> players) {
        this.server = server;
        this.status = status;
        this.players = players;
    }

    public String getServer() {
        return server;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Returns the list itself, which the WartungManager changes in place.
     */
    public List<String> getPlayers() {
        return players;
    }
}
