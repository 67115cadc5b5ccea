/*
 * Runs the built plug-in end to end inside a separate proxy process and checks what it prints and
 * saves. start copies the jar named by plugin.jar and launches the one named by proxy.jar, type
 * feeds it lines, stop closes its input and returns the whole output, and run chains the three
 * into one session. A test that calls run twice reuses the same folder, so the second session
 * starts from the config.yml and server.yml the first one left, which is how restarts and edited
 * settings are tested.
 */
package de.zaltevia.maintenance;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the stand-in proxy jar with servers lobby and survival in a temporary folder
 * whose plugins/ holds the built plug-in, types lines into it and reads what it printed.
 */
class WartungIT {

    /**
     * Text for players already on a server when maintenance starts or their list entry goes;
     * JOIN_SCREEN is the text for players refused while connecting, as joinsAreGated shows.
     */
    private static final String KICK_SCREEN = "Der Server ist jetzt in Wartung.\nVersuche es bitte später noch einmal.";
    private static final String JOIN_SCREEN = "Der Server ist gerade in Wartung.\nVersuche es bitte später noch einmal.";
    private static final String NO_PERMISSION = "Dazu hast du keine Rechte.";

    @TempDir
    Path dir;

    private Process proxy;
    private Writer in;
    private BufferedReader out;
    private final StringBuilder printed = new StringBuilder();

    private void start() throws Exception {
        Files.createDirectories(dir.resolve("plugins"));
        // REPLACE_EXISTING lets a second start in the same test copy the jar again; without it
        // Files.copy throws because plugins/wartung.jar is already there.
        Files.copy(Path.of(System.getProperty("plugin.jar")), dir.resolve("plugins/wartung.jar"), StandardCopyOption.REPLACE_EXISTING);
        // Standard error is merged in so that what the proxy logs there is read by await as well.
        proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                System.getProperty("proxy.jar"), "lobby", "survival").directory(dir.toFile()).redirectErrorStream(true).start();
        in = new OutputStreamWriter(proxy.getOutputStream(), UTF_8);
        out = new BufferedReader(new InputStreamReader(proxy.getInputStream(), UTF_8));
        printed.setLength(0);
        // Lines typed earlier could reach the proxy before the plug-in is enabled; if the text
        // never comes, await returns only when the output ends.
        await("Enabled plugin Wartung");
    }

    private void type(String... lines) throws Exception {
        for (String line : lines) in.write(line + "\n");
        in.flush();
    }

    /** Reads what the proxy prints until a line holds the text, or to its end for null. */
    private void await(String text) throws Exception {
        for (String line; (line = out.readLine()) != null; ) {
            // Each § is dropped together with the character after it, so §cDazu becomes Dazu; the
            // line is stored before the check, so the awaited line is in the output too.
            printed.append(line.replaceAll("§.", "")).append('\n');
            if (text != null && line.contains(text)) return;
        }
    }

    /** Closes the proxy's input and returns all it printed, colour codes taken out. */
    private String stop() throws Exception {
        // Closing the input ends the proxy's line loop; await(null) then drains the remaining
        // lines, and reading them before waitFor keeps the process from blocking on a full pipe.
        in.close();
        await(null);
        assertTrue(proxy.waitFor(30, TimeUnit.SECONDS));
        return printed.toString();
    }

    private String run(String... lines) throws Exception {
        start();
        type(lines);
        return stop();
    }

    private Configuration file(String name) throws Exception {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(dir.resolve("plugins/Wartung/" + name).toFile());
    }

    private static void assertPrinted(String output, String... texts) {
        for (String text : texts) assertTrue(output.contains(text), () -> "no \"" + text + "\" in:\n" + output);
    }

    @Test
    void startWritesFilesAndStatusListsEveryServer() throws Exception {
        String output = run("wartung status", "wartung stats");
        assertTrue(Files.exists(dir.resolve("plugins/Wartung/config.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/Wartung/server.yml")));
        assertPrinted(output, "Globale Wartung: aus", "Wartung auf lobby: aus", "Wartung auf survival: aus", "Befehle:");
    }

    @Test
    void globalMaintenanceKicksAllButBypassAndListed() throws Exception {
        // Steve joined as Steve but was added as steve and stays, so the list ignores case; Alex
        // stays through wartung.bypass, only Bob is kicked, and the repeated on reports it is
        // already on.
        String output = run("join Steve lobby", "join Alex lobby wartung.bypass", "join Bob lobby", "wartung add steve",
                "wartung on", "wartung on");
        assertPrinted(output, "Bob disconnected: " + KICK_SCREEN, "Die globale Wartung ist jetzt an.", "Die globale Wartung ist schon an.");
        assertFalse(output.contains("Steve disconnected"));
        assertFalse(output.contains("Alex disconnected"));
        assertTrue(file("server.yml").getBoolean("global.status"));

        // A new session on the same folder: global maintenance is still on from server.yml, so the
        // first off switches it and the second finds it off.
        output = run("wartung off", "wartung off");
        assertPrinted(output, "Die globale Wartung ist jetzt aus.", "Die globale Wartung ist schon aus.");
        assertFalse(file("server.yml").getBoolean("global.status"));
    }

    @Test
    void serverMaintenanceSendsPlayersToLobbyOrKicks() throws Exception {
        // Steve is sent to lobby and told, Alex stays as he is listed, and the reply echoes
        // Survival as typed. With survival open and lobby closed, Steve is kicked from lobby, and
        // Bob is kicked when survival closes because lobby is closed too.
        String output = run("join Steve survival", "join Alex survival", "wartung add alex survival", "wartung on Survival",
                "wartung on nosuch", "wartung off survival", "wartung on lobby", "join Bob survival", "wartung on survival");
        assertPrinted(output, "Steve connected to lobby", "[Steve] [Wartung] Survival ist jetzt in Wartung",
                "Die Wartung auf Survival ist jetzt an.", "Diesen Server gibt es nicht.", "Die Wartung auf survival ist jetzt aus.",
                "Steve disconnected: " + KICK_SCREEN, "Bob disconnected: " + KICK_SCREEN);
        assertFalse(output.contains("Alex connected to lobby"));
        assertTrue(file("server.yml").getBoolean("survival.status"));
    }

    @Test
    void globalListAddListRemove() throws Exception {
        // Add stores steve, as the later list and removal reply show; once Steve is on lobby,
        // listed and global maintenance is on, removing him as Steve kicks him at once.
        String output = run("wartung list", "wartung add Steve", "wartung add steve", "wartung list", "wartung remove steve",
                "wartung remove steve", "join Steve lobby", "wartung add steve", "wartung on", "wartung remove Steve");
        assertPrinted(output, "Niemand steht auf der globalen Liste.", "Steve steht jetzt auf der globalen Liste.",
                "Dieser Spieler steht schon auf der globalen Liste.", "Globale Liste:\n[Wartung] - steve",
                "steve steht nicht mehr auf der globalen Liste.", "Dieser Spieler steht nicht auf der globalen Liste.",
                "Steve disconnected: " + KICK_SCREEN);
        assertEquals(List.of(), file("server.yml").getStringList("global.players"));
    }

    @Test
    void serverListAddListRemove() throws Exception {
        // Steve, listed, stays when survival closes and is sent to lobby once removed; Dan is
        // kicked on removal because lobby itself is closed; Carl joins closed survival through the
        // list and, once removed, is kicked because lobby is closed.
        String output = run("wartung add Steve survival", "wartung add steve survival", "wartung list survival",
                "join Steve survival", "wartung on survival", "wartung remove steve survival", "wartung remove steve survival",
                "wartung add dan lobby", "join Dan lobby", "wartung on lobby", "wartung remove dan lobby",
                "wartung add carl survival", "join Carl survival", "wartung remove carl survival");
        assertPrinted(output, "Steve steht jetzt auf der Liste von survival.", "Dieser Spieler steht schon auf der Liste von survival.",
                "Liste von survival:\n[Wartung] - steve", "steve steht nicht mehr auf der Liste von survival.",
                "Dieser Spieler steht nicht auf der Liste von survival.", "Steve connected to lobby",
                "Dan disconnected: " + KICK_SCREEN, "Carl disconnected: " + KICK_SCREEN);
        assertEquals(List.of(), file("server.yml").getStringList("survival.players"));

        // With no valid default server a player taken off the list, or joining, is kicked.
        Path config = dir.resolve("plugins/Wartung/config.yml");
        // The edit applies only if the written config.yml holds exactly default-server: lobby.
        Files.writeString(config, Files.readString(config).replace("default-server: lobby", "default-server: nosuch"));
        // survival is still closed from the first session, so removed Steve and joining Bob have
        // no valid server to be sent to and are kicked.
        output = run("wartung add steve survival", "join Steve survival", "wartung remove steve survival", "join Bob survival");
        assertPrinted(output, "Steve disconnected: " + KICK_SCREEN, "Bob disconnected: " + JOIN_SCREEN);
        assertEquals(List.of(), file("server.yml").getStringList("survival.players"));
    }

    @Test
    void reloadRereadsMessages() throws Exception {
        // start and stop are called apart so config.yml, written by the plug-in, can be edited
        // while the proxy runs; the console's reload then prints the edited text, while Steve is
        // refused.
        start();
        Path config = dir.resolve("plugins/Wartung/config.yml");
        Files.writeString(config, Files.readString(config).replace("Die Konfiguration wurde neu geladen.", "Neu geladen!"));
        type("join Steve lobby", "chat Steve /wartung reload", "wartung reload");
        assertPrinted(stop(), "[Steve] [Wartung] " + NO_PERMISSION, "[Wartung] Neu geladen!");
    }

    @Test
    void permissionsAndUsage() throws Exception {
        // Steve gets two refusals in a row, so even bare /wartung needs a permission; Helper gets
        // the usage list for an unknown four-word command; Admin's global on kicks Steve and
        // Helper, who have no bypass.
        String output = run("join Steve lobby", "join Helper lobby wartung.help", "join Admin lobby wartung.*",
                "chat Steve /wartung on", "chat Steve /wartung", "chat Helper /wartung a b c d", "chat Admin /wartung on");
        assertPrinted(output, "[Steve] [Wartung] " + NO_PERMISSION + "\n[Steve] [Wartung] " + NO_PERMISSION,
                "[Helper] [Wartung] Befehle:\n[Helper] [Wartung] /wartung <on|off> [Server]\n[Helper] [Wartung] /wartung status\n"
                        + "[Helper] [Wartung] /wartung <add|remove> <Spieler> [Server]\n[Helper] [Wartung] /wartung list [Server]\n"
                        + "[Helper] [Wartung] /wartung reload",
                "[Admin] [Wartung] Die globale Wartung ist jetzt an.", "Steve disconnected", "Helper disconnected");
    }

    @Test
    void joinsAreGated() throws Exception {
        // Under global maintenance Bob is refused and listed Alex enters; with survival closed
        // Carl is sent to lobby and Fay enters through wartung.bypass.survival; once lobby closes
        // too, Dan and Erin are both refused.
        String output = run("wartung on", "join Bob lobby", "wartung add alex", "join Alex lobby", "wartung off",
                "wartung on survival", "join Carl survival", "join Fay survival wartung.bypass.survival",
                "wartung on lobby", "join Dan lobby", "join Erin survival");
        assertPrinted(output, "Bob disconnected: " + JOIN_SCREEN, "Alex connected to lobby", "Carl connected to lobby",
                "Fay connected to survival", "Dan disconnected: " + JOIN_SCREEN, "Erin disconnected: " + JOIN_SCREEN);
    }

    @Test
    void switchingIntoMaintenanceIsCancelled() throws Exception {
        // A switch into closed survival is cancelled with a message and Steve stays on lobby;
        // Alex's per-server bypass lets him through.
        String output = run("join Steve lobby", "join Alex lobby wartung.bypass.survival", "wartung on survival",
                "connect Steve survival", "connect Alex survival");
        assertPrinted(output, "[Steve] [Wartung] Dieser Server ist gerade in Wartung.", "Alex connected to survival");
        assertFalse(output.contains("Steve connected to survival"));
    }

    @Test
    void pingShowsMaintenanceMotd() throws Exception {
        String output = run("ping", "wartung on", "ping");
        assertPrinted(output, "motd: Stand-in proxy", "motd: Wartungsarbeiten\nWir sind bald wieder da.");

        Path config = dir.resolve("plugins/Wartung/config.yml");
        // Global maintenance is still on from the first session, so the unchanged motd shows that
        // change-motd alone turns the replacement off.
        Files.writeString(config, Files.readString(config).replace("change-motd: true", "change-motd: false"));
        output = run("ping");
        assertPrinted(output, "motd: Stand-in proxy");
    }

    @Test
    void restartKeepsStateAndLists() throws Exception {
        run("wartung on", "wartung on survival", "wartung add steve", "wartung add alex survival");
        // The first session's switches and list entries come back from server.yml, and switching
        // survival on again reports it already on.
        String output = run("wartung status", "wartung list", "wartung list survival", "wartung on survival");
        assertPrinted(output, "Globale Wartung: an", "Wartung auf survival: an", "- steve", "Liste von survival:\n[Wartung] - alex",
                "Die Wartung auf survival ist schon an.");
    }
}
