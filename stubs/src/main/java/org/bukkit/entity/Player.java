// Stand-in for the Bukkit API: a player online; messages to the player are printed with the name.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {

    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private final PrintStream out;

    public Player(String name, UUID uniqueId, boolean op, PrintStream out) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.op = op;
        this.out = out;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public boolean isOp() { return op; }
    public PlayerInventory getInventory() { return inventory; }

    /**
     * This stub prints the message to the shared stream, while Bukkit sends it to the player's
     * client.
     */
    @Override
    public void sendMessage(String message) { out.println("to " + name + ": " + message); }
}
