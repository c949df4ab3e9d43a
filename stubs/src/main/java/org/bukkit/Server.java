// Stand-in for a Minecraft server: loads the plugin, keeps players and worlds, and dispatches commands.
package org.bukkit;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<UUID, Player> players = new HashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    public final CommandSender console;
    public final JavaPlugin plugin;

    public Server(PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        console = message -> out.println("to console: " + message);
        plugin = JavaPlugin.load(this);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public Player getPlayer(UUID id) { return players.get(id); }
    public World getWorld(String name) { return worlds.get(name); }

    // As on an offline-mode server, the UUID comes from the name alone.
    private static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Player join(String name, boolean op) {
        Player player = new Player(name, uuidOf(name), op, out);
        players.put(player.getUniqueId(), player);
        return player;
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(uuidOf(name));
        if (player == null) {
            // A name that is not online throws here, unlike Bukkit, where getPlayerExact gives
            // null.
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    // A world is loaded the first time it is named.
    public World loadWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    /** Runs a line such as "/bed" for the sender: a label that plugin.yml declares goes to the plugin. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0];
        if (!plugin.getDescription().getCommands().containsKey(label)) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        return plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length));
    }
}
