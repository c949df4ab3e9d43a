// Stand-in for the Bukkit API: a player enters a bed; a cancelled entry keeps the player out.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBedEnterEvent {

    private final Player player;
    private final Block bed;
    private boolean cancelled = false;

    public PlayerBedEnterEvent(Player player, Block bed) {
        this.player = player;
        this.bed = bed;
    }

    public Player getPlayer() { return player; }
    public Block getBed() { return bed; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
