/*
 * Tests the plugin through the stub server. Before each test the Fredashay.db file is deleted and
 * a new Server is built, which loads the plugin from plugin.yml and enables it. Every message sent
 * to a player or to the console goes into one in-memory buffer. The helpers fire a bed entry in
 * world "world" and drain that buffer, so each assertion sees only the output since the last
 * drain. The tests cover claiming a bed, being kept out, an op holding a stick, moving a claim,
 * the /bed listing, and claims surviving a server restart against the same file.
 */
package FenbeNo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the plugin as the console does: the stand-in server loads it by plugin.yml. */
class MyPluginTest {

    /**
     * Every server a test builds writes to this buffer, including the one built after a restart.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * claimsSurviveARestart replaces this, so the helpers always act on the current server.
     */
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // The plugin keeps its bed table in this file, as the JDBC query below shows, so deleting
        // it gives each test an empty table.
        Files.deleteIfExists(Path.of("Fredashay.db"));
        // Building the server loads and enables the plugin at once, so onEnable has run before any
        // test body.
        server = new Server(new PrintStream(out, true));
    }

    /** Fires the bed entry at block (x, 64, 0) and tells whether the player got in. */
    private boolean sleep(Player player, int x) throws Exception {
        // Only x varies, with y fixed at 64 and z at 0. loadWorld returns the same World for
        // "world" each time, so two calls with the same x name the same bed.
        PlayerBedEnterEvent event = new PlayerBedEnterEvent(player, new Block(server.loadWorld("world"), x, 64, 0));
        // The plugin's handler keeps a player out by cancelling this event.
        server.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    /** The output printed since the last call. */
    private String said() {
        String text = out.toString();
        // Resetting after each read means a bare said() call throws away setup messages.
        out.reset();
        return text;
    }

    @Test
    void enableSetsUpTheBedTable() throws Exception {
        // The loader created the class that plugin.yml names under main.
        assertTrue(server.plugin instanceof MyPlugin);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:Fredashay.db")) {
            // The query throws if the table is missing, so passing shows that enabling created it.
            // next() being false shows it starts empty.
            assertFalse(connection.createStatement().executeQuery("select * from bed").next());
        }
    }

    @Test
    void bedEntryClaimsKeepsOthersOutLetsAnOpInAndMovesTheClaim() throws Exception {
        Player alice = server.join("alice", false);
        Player bob = server.join("bob", false);
        // The boolean sets isOp, so only this player is an operator.
        Player op = server.join("op", true);
        assertTrue(sleep(alice, 1));
        assertTrue(said().contains("to alice: <BED> You claim this bed."));
        assertTrue(sleep(alice, 1));
        assertTrue(said().contains("to alice: <BED> You sleep in your own bed."));
        // Bob is refused because the bed already belongs to alice.
        assertFalse(sleep(bob, 1));
        assertTrue(said().contains("to bob: <BED> This is not your bed."));
        // With a stick in the main hand, the op gets past someone else's claim.
        op.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
        assertTrue(sleep(op, 1));
        assertTrue(said().contains("to op: <BED> OP sleeps in someone else's bed."));
        // Claiming bed 2 gives up bed 1, so a player holds one claim at a time.
        assertTrue(sleep(alice, 2));
        assertTrue(said().contains("to alice: <BED> You release your claim on your previous bed and claim this bed."));
    }

    @Test
    void bedCommandListsTheClaimsInPlayerOrder() throws Exception {
        Player alice = server.join("alice", false);
        Player bob = server.join("bob", false);
        sleep(alice, 1);
        sleep(bob, 2);
        // Drops the claim messages so that text holds only the /bed output.
        said();
        // This is the plugin's onCommand result, passed back through dispatchCommand.
        assertTrue(server.dispatchCommand(alice, "/bed"));
        String text = said();
        assertTrue(text.contains("to alice: <BED> {1} Player='offline'."));
        assertTrue(text.contains("to alice: <BED> {3} Player='alice'."));
        // indexOf gives -1 for a missing line, which the next assertion rules out. The two
        // positions show the order in which the listing prints the claims.
        int aliceBed = text.indexOf("Bed at location (1, 0) claimed by player '#");
        int bobBed = text.indexOf("Bed at location (2, 0) claimed by player '#");
        assertTrue(aliceBed >= 0 && bobBed >= 0);
        // Encoded IDs sort as the UUIDs do.
        assertEquals(alice.getUniqueId().toString().compareTo(bob.getUniqueId().toString()) < 0, aliceBed < bobBed);
    }

    @Test
    void bedCommandAtTheConsoleIsRefused() {
        // The console is a sender but not a Player. The plugin refuses it and still reports the
        // command as handled.
        assertTrue(server.dispatchCommand(server.console, "/bed"));
        assertTrue(said().contains("to console: [FenbeNo] This command can only be issued by a player in the game."));
    }

    @Test
    void anOpNeedsAStickInEitherHand() throws Exception {
        Player alice = server.join("alice", false);
        Player op = server.join("op", true);
        sleep(alice, 1);
        // Both hands start as AIR, so an op with empty hands is kept out like anyone else.
        assertFalse(sleep(op, 1));
        // A stick in the off hand alone is enough.
        op.getInventory().setItemInOffHand(new ItemStack(Material.STICK));
        assertTrue(sleep(op, 1));
        said();
        // The op's entry took no claim, so alice still owns bed 1.
        sleep(alice, 1);
        assertTrue(said().contains("You sleep in your own bed."));
    }

    @Test
    void aCancelledEntryOrAMovedClaimLeavesTheBedFree() throws Exception {
        Player alice = server.join("alice", false);
        Player bob = server.join("bob", false);
        PlayerBedEnterEvent cancelled = new PlayerBedEnterEvent(alice, new Block(server.loadWorld("world"), 1, 64, 0));
        // The event is already cancelled when the plugin sees it, so alice must not get bed 1.
        cancelled.setCancelled(true);
        server.getPluginManager().callEvent(cancelled);
        sleep(alice, 2);
        // Moving to bed 3 frees bed 2 as well.
        sleep(alice, 3);
        said();
        // Bed 1 is free because the cancelled entry claimed nothing.
        assertTrue(sleep(bob, 1));
        assertTrue(said().contains("to bob: <BED> You claim this bed."));
        // Bed 2 is free after alice's move, and bob's move releases bed 1.
        assertTrue(sleep(bob, 2));
        assertTrue(said().contains("to bob: <BED> You release your claim on your previous bed and claim this bed."));
    }

    @Test
    void bedCommandWithoutClaimsAndOtherLabels() {
        Player alice = server.join("alice", false);
        server.dispatchCommand(alice, "/bed");
        assertTrue(said().contains("to alice: <BED> No beds found."));
        // Called directly so the plugin itself receives the label "home", which it answers with
        // false.
        assertFalse(server.plugin.onCommand(alice, new Command("home"), "home", new String[0]));
    }

    @Test
    void claimsSurviveARestart() throws Exception {
        // Alice joins only the first server, so her claim can only come from the database file.
        sleep(server.join("alice", false), 1);
        // The new server enables the plugin again on the same file, and the rows written before
        // must survive.
        server = new Server(new PrintStream(out, true));
        said();
        // Bob is kept out of the bed claimed before the restart.
        assertFalse(sleep(server.join("bob", false), 1));
        // Carol has no claim of her own, yet the listing still shows alice's bed.
        server.dispatchCommand(server.join("carol", false), "/bed");
        assertTrue(said().contains("Bed at location (1, 0) claimed by player '#"));
    }
}
