// Stand-in for the Bukkit API: the base of a plugin, and the loader that enables it from plugin.yml.
package org.bukkit.plugin.java;

import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements CommandExecutor {

    private Server server;
    private PluginDescriptionFile description;

    /** Reads plugin.yml from the classpath, creates the class that main: names and enables it. */
    public static JavaPlugin load(Server server) throws ReflectiveOperationException {
        Map<String, Object> yml = new Yaml().load(JavaPlugin.class.getClassLoader().getResourceAsStream("plugin.yml"));
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.description = description;
        // onLoad is never called here, unlike Bukkit, which calls it before onEnable.
        plugin.onEnable();
        return plugin;
    }

    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }

    public void onEnable() {
    }

    // The server hands the commands of plugin.yml here; a plugin that runs them overrides this.
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
