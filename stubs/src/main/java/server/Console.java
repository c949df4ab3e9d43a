// Stand-in for a Minecraft server's console: loads the plugin, then plays the lines read from standard input.
package server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.inventory.ItemStack;

public class Console {

    static final String USAGE = "usage: join NAME [op] | hold NAME MATERIAL [off] | sleep NAME WORLD X Y Z"
        + " | chat NAME /COMMAND | /COMMAND | stop";

    public static void main(String[] args) throws Exception {
        Server server = new Server(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] word = line.trim().split("\\s+");
            try {
                if (word[0].equals("join") && word.length <= 3) {
                    server.join(word[1], word.length == 3 && word[2].equals("op"));
                }
                else if (word[0].equals("hold") && word.length <= 4) {
                    ItemStack item = new ItemStack(Material.valueOf(word[2].toUpperCase()));
                    if (word.length == 4 && word[3].equals("off")) {
                        server.getPlayerExact(word[1]).getInventory().setItemInOffHand(item);
                    }
                    else {
                        server.getPlayerExact(word[1]).getInventory().setItemInMainHand(item);
                    }
                }
                else if (word[0].equals("sleep") && word.length == 6) {
                    Player player = server.getPlayerExact(word[1]);
                    Block bed = new Block(server.loadWorld(word[2]),
                        Integer.parseInt(word[3]), Integer.parseInt(word[4]), Integer.parseInt(word[5]));
                    PlayerBedEnterEvent event = new PlayerBedEnterEvent(player, bed);
                    server.getPluginManager().callEvent(event);
                    System.out.println(player.getName() + (event.isCancelled() ? " was kept out." : " got into bed."));
                }
                else if (word[0].equals("chat") && word.length >= 3 && word[2].startsWith("/")) {
                    server.dispatchCommand(server.getPlayerExact(word[1]), line.substring(line.indexOf('/')));
                }
                else if (word[0].startsWith("/")) {
                    server.dispatchCommand(server.console, line);
                }
                else if (!word[0].isEmpty()) {
                    System.out.println(USAGE);
                }
            }
            catch (IllegalArgumentException oops) {             // Not online, no such material, not a number.
                System.out.println(oops.getMessage());
            }
            catch (IndexOutOfBoundsException oops) {
                System.out.println(USAGE);
            }
        }
    }
}
