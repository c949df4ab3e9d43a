// Stand-in for the Bukkit API: what a plugin's plugin.yml says.
package org.bukkit.plugin;

import java.util.Map;

public class PluginDescriptionFile {

    private final Map<String, Object> yml;

    /**
     * This stub does not check that name and main are present, unlike Bukkit.
     */
    public PluginDescriptionFile(Map<String, Object> yml) { this.yml = yml; }

    public String getName() { return (String) yml.get("name"); }
    public String getMain() { return (String) yml.get("main"); }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getCommands() { return (Map<String, Object>) yml.getOrDefault("commands", Map.of()); }
}
