/*
 * Lets each player claim one bed by sleeping in it, and keeps the claims in a SQLite table keyed
 * by an encoded player UUID and block coordinates. onEnable fills the shared static logger,
 * description and database name, then creates the table. Every later table access opens its own
 * connection through sqlOpen, runs one prepared statement through sqlQuery or sqlUpdate, and
 * closes the connection in a finally block. The bed-enter handler looks up the bed's owner and
 * either claims the bed, lets the sleeper in, or cancels the sleep. The /bed command prints UUID
 * conversion steps and lists every claim.
 */
package FenbeNo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as the plugin, as the event listener registered in onEnable, and as the command handler.
 * All its state lives in static fields that onEnable sets, so any method that logs or opens the
 * database depends on onEnable having run first.
 */
public class MyPlugin extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Assigned in onEnable; every helper logs through it.
     */
    private static Logger logger = null;                            // The server logger.
    /**
     * Used only for its name, which prefixes each log line.
     */
    private static PluginDescriptionFile pdfFile = null;            // This plugin's plugin.yml
    /**
     * Assigned in onEnable. SQLite resolves a bare file name like this one against the server
     * process's working directory.
     */
    private static String dbName = null;                            // SQL Database file name.


    @Override
    public void onEnable() {
        // pdfFile and logger must be set before sqlInit runs, because every SQL helper builds its
        // log prefix from pdfFile.getName().
        pdfFile = this.getDescription();
        // Register this plugin as the listener for its own events.
        this.getServer().getPluginManager().registerEvents(this, this);
        // Startup logger instance!
        logger = Logger.getLogger("Minecraft");
        // Hard Code the database name. 
        dbName = "Fredashay.db";
        logger.info("[" + pdfFile.getName() + "] +DEBUG+ onEnable");
        sqlInit(dbName);                    // Set up the bed table.
    }

    /*
     * Creates the bed table unless it exists, so existing claims are kept.
     */
    private void sqlInit(String dbName) {
        logger.info("[" + pdfFile.getName() + "] +DEBUG+ sqlInit - playerId='" + dbName + "' ");

        // sqlOpen returns null on failure. prepareStatement then throws on the null, the catch
        // below logs it, and sqlClose skips the null.
        Connection connection = sqlOpen(dbName);

        PreparedStatement statement = null;

        try {
            // World is stored ampersand-encoded and player as hex-encoded UUID text. The table has
            // no key, so the event handler keeps one row per player by deleting the old claim
            // before inserting the new one. "if not exists" leaves existing rows alone on restart.
            statement = connection.prepareStatement(
                "create table if not exists bed (world varchar(16), locx long, locy int, locz long, player varchar(255));  ");
            // A create statement returns no rows, so it runs as an update.
            sqlUpdate(connection, statement);

        } 
        catch (Exception oops) {
            logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage()+ "'. ");
            oops.printStackTrace(System.err);
        }
        finally {
            sqlClose(connection);
        }

    } // -----------  End SQL Initialization --------------------------------- //


    /**
     * Opens a new connection on each call, or returns null when the driver class is missing or the
     * connection fails. Callers must pass the result to sqlClose.
     */
    private Connection sqlOpen(String dbName) {
        logger.info("[" + pdfFile.getName() + "] +DEBUG+ sqlOpen - dbName='" + dbName + "' ");

        Connection connection = null;
        try {
            // Loads the SQLite JDBC driver class so DriverManager can find a driver for the
            // jdbc:sqlite URL.
            Class.forName("org.sqlite.JDBC");
            // SQLite creates the file if it does not exist yet.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbName);
        }
        catch (ClassNotFoundException oops) {
            logger.info("[" + pdfFile.getName() + "] You need the SQLite JBDC library.  DuckDuckGo it. ");
            oops.printStackTrace(System.err);
        }
        catch (SQLException oops) {
            logger.info("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. ");
            oops.printStackTrace();
        }
        catch (Exception oops) {
            logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage()+ "'. ");
            oops.printStackTrace(System.err);
        }

        return( connection );
    } // -----------  End SQL Session Open --------------------------------- //


    /**
     * Returns the rows, or null after logging any error, so callers test for null before reading.
     * The rows can be read only until the caller closes the connection.
     */
    private ResultSet sqlQuery(Connection connection, PreparedStatement statement) {
        logger.info("[" + pdfFile.getName() + "] +DEBUG+ sqlQuery");

        ResultSet data = null;
        try {
            data = statement.executeQuery();
        } 
        catch (SQLException oops) {
            logger.info("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. ");
            oops.printStackTrace();
        }
        catch (Exception oops) {
            logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage()+ "'. ");
            oops.printStackTrace(System.err);
        }

        return( data );
    } // ------ End sqlQuery ---- //

    /**
     * Errors are logged and swallowed, so the caller cannot tell whether the write happened.
     */
    private void sqlUpdate(Connection connection, PreparedStatement statement) {
        logger.info("[" + pdfFile.getName() + "] +DEBUG+ sqlUpdate");

        try {
            statement.executeUpdate();
        } 
        catch (SQLException oops) {
            logger.info("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. ");
            oops.printStackTrace();
        }
        catch (Exception oops) {
            logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage()+ "'. ");
            oops.printStackTrace(System.err);
        }

    } // ------ End sqlUpdate ---- //


    /**
     * Does nothing on a null connection, so it can sit in a finally block even when sqlOpen
     * failed.
     */
    private void sqlClose(Connection connection) {
        logger.info("[" + pdfFile.getName() + "] +DEBUG+ sqlClose");

        // Close the SQLite connection.
        if ( connection != null ) {
            try {
                connection.close();
            }
            catch (SQLException oops) {
                logger.info("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. ");
                oops.printStackTrace();
            }
            catch (Exception oops) {
                logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage()+ "'. ");
                oops.printStackTrace(System.err);
            }
        }
    } // ------ End sqlClose ---- //


    /* ///////////////////////////////////////////////////////
     * ///////////// Bed table access ////////////////////////
     * /////////////////////////////////////////////////////// */

    private Location getBedLocationByPlayer(String playerId) {
        // Looks up the bed claimed under a hex-encoded player ID and builds a Location from the
        // first matching row. Returns null when there is no claim or on any error.
        logger.info("[" + pdfFile.getName() + "] +DEBUG+ getBedLocationByPlayer - playerId='" + playerId + "' ");

        Connection connection = sqlOpen(dbName);

        Location location = null;

        try {
            // playerId must already be hex-encoded, in the same form insertBed stored.
            PreparedStatement statement = connection.prepareStatement(
                "select * from bed where player=?; ");

            statement.setString(1, playerId);
            ResultSet data = sqlQuery(connection, statement);

            // Only the first row is read. The handler keeps at most one row per player.
            if ( ( data != null ) && data.next() ) {
                // The world starts as null and is set below from the stored name.
                location = new Location(null, 0, 0, 0);

                // The stored name is ampersand-encoded, so it is decoded before lookup. getWorld
                // returns null when no loaded world has that name.
                location.setWorld(this.getServer().getWorld(ampDecode(data.getString("world"))));
                // Stored values are whole block coordinates, so the Location points at the block's
                // corner.
                location.setX(data.getLong("locx"));
                location.setY(data.getInt("locy"));
                location.setZ(data.getLong("locz"));
            }
        }
        catch (Exception oops) {
            logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. ");
            oops.printStackTrace(System.err);
        }
        finally {
            sqlClose(connection);
        }

        return(location);

    } // ------- End getBedLocationByPlayer. ----  //

    /**
     * Returns the stored player ID for the bed block at this location, or null when the bed is
     * unclaimed or on any error.
     */
    private String getBedPlayerByLocation(Location location) {
        logger.info("[" + pdfFile.getName() + "] +DEBUG+ getBedPlayerByLocation");

        // This only logs. The null then fails at location.getWorld() inside the try, the catch
        // logs it, and the method returns null.
        if ( location == null ) {
            logger.info("[" + pdfFile.getName() + "] +DEBUG+ getBedPlayerByLocation - location is null");
        }

        String playerId = null;

        Connection connection = sqlOpen(dbName);

        try {
            PreparedStatement statement = connection.prepareStatement(
                "select * from bed where world=? and locx=? and locy=? and locz=?; ");

            // The world name is encoded exactly as insertBed encodes it, or the equality match
            // would miss.
            statement.setString(1, ampEncode(location.getWorld().getName()));
            // getBlockX floors to the block, e.g. x = -3.5 gives -4, which matches the value
            // insertBed stored.
            statement.setLong(2, location.getBlockX());
            statement.setInt(3, location.getBlockY());
            statement.setLong(4, location.getBlockZ());
            ResultSet data = sqlQuery(connection, statement);

            if ( ( data != null ) && data.next() ) {
                playerId = data.getString("player");
            }
        }
        catch (Exception oops) {
            logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. ");
            oops.printStackTrace(System.err);
        }
        finally {
            sqlClose(connection);
        }
        return(playerId);

    } // ------- End getBedPlayerByLocation. ----  //

    /**
     * Appends one claim row. It does not check for existing rows, so callers remove a player's old
     * claim first.
     */
    private void insertBed(Location location, String playerId) {

        logger.info("[" + pdfFile.getName() + "] +DEBUG+ insertBed - playerId='" + playerId + "' ");

        Connection connection = sqlOpen(dbName);

        try {
            PreparedStatement statement = connection.prepareStatement(
                "insert into bed values(?, ?, ?, ?, ?); ");

            statement.setString(1, ampEncode(location.getWorld().getName()));
            statement.setLong(2, location.getBlockX());
            statement.setInt(3, location.getBlockY());
            statement.setLong(4, location.getBlockZ());
            statement.setString(5, playerId);
            sqlUpdate(connection, statement);
 
        }
        catch (Exception oops) {
            logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. ");
            oops.printStackTrace(System.err);
        }
        finally {
            sqlClose(connection);
        }
    } // ------- End insertBed. ----  //

    /**
     * Removes every row stored under this player ID.
     */
    private void deleteBedByPlayer(String playerId) { // Free the bed!
        logger.info("[" + pdfFile.getName() + "] +DEBUG+ deleteBedByPlayer - playerId='" + playerId + "' ");

        Connection connection = sqlOpen(dbName);

        try {
            PreparedStatement statement = connection.prepareStatement(
                "delete from bed where player=?; ");

            statement.setString(1, playerId);
            sqlUpdate(connection, statement);
 
        }
        catch (Exception oops) {
            logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. ");
            oops.printStackTrace(System.err);
        }
        finally {
            sqlClose(connection);
        }
    } // ------- End deleteBedByPlayer. ----  //

	/**
	 * Decides what happens when a player enters a bed. An owner sleeps freely, and an operator
	 * holding a stick may use another's bed. Anyone else is refused a claimed bed. An unclaimed
	 * bed becomes the sleeper's claim, replacing any earlier one.
	 */
	@EventHandler
	public void playerBedEnter(PlayerBedEnterEvent event) {
        logger.info("[" + pdfFile.getName() + "] +DEBUG+ playerBedEnter");

        boolean opStick = false;
        String playerId = null;
        Location location = null;

        // Events already cancelled elsewhere are left untouched.
        if ( ! event.isCancelled() && ( event.getPlayer() != null ) ) {
            Player player = event.getPlayer();
            // The stick bypass needs both operator status and a stick in either hand. A stick
            // alone, or operator status alone, is not enough.
            if ( player.isOp() ) {
                if ( player.getInventory().getItemInMainHand().getType() == Material.STICK ) {
                    opStick = true;
                }
                else if ( player.getInventory().getItemInOffHand().getType() == Material.STICK ) {
                    opStick = true;
                }
            }
            // The bed block's location is floored to block coordinates inside the lookup.
            playerId = getBedPlayerByLocation(event.getBed().getLocation());

            if ( playerId != null ) {
                // The sleeper's UUID is hex-encoded the same way as at claim time. The comparison
                // ignores case.
                if ( hexEncode(event.getPlayer().getUniqueId().toString()).equalsIgnoreCase(playerId) ) {                        
                    player.sendMessage("<BED> You sleep in your own bed. ");
                }
                else if ( opStick ) {
                    player.sendMessage("<BED> OP sleeps in someone else's bed. ");
                }
                else {
                    player.sendMessage("<BED> This is not your bed. ");
                    // Cancelling the event stops the player from sleeping.
                    event.setCancelled(true);
                }
            }
            else { // Nobody has claimed this bed yet.
                // opStick plays no part here, so an operator with a stick still claims an
                // unclaimed bed.
                location = getBedLocationByPlayer(hexEncode(event.getPlayer().getUniqueId().toString()));
                if ( location != null ) { // Player owns a bed and moved into a different one.
                    // Deleting before inserting keeps one row per player, so the old bed becomes
                    // free to claim.
                    deleteBedByPlayer(hexEncode(event.getPlayer().getUniqueId().toString()));
                    insertBed(event.getBed().getLocation(), hexEncode(event.getPlayer().getUniqueId().toString()));
                    player.sendMessage("<BED> You release your claim on your previous bed and claim this bed. ");
                }
                else {
                    insertBed(event.getBed().getLocation(), hexEncode(event.getPlayer().getUniqueId().toString()));
                    player.sendMessage("<BED> You claim this bed. ");
                }
            }
        }
    } //------    End playerBedEnter. ------- //


    /* ///////////////////////////////////////////////////////
     * ////////// Command handling ////////////////////////// 
     * /////////////////////////////////////////////////////// */

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Handles only the "bed" label and returns false for any other, which Bukkit treats as
        // unhandled.
        logger.info("[" + pdfFile.getName() + "] +DEBUG+ onCommand - command='" + command + "' ");

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet data = null;
        int count = 0;

        // label is the name the sender typed, compared without regard to case.
        if (label.equalsIgnoreCase("bed")) {
            if (sender instanceof Player) {
                Player player = (Player)sender;

                // Now some UUID Manipulation!
                // 
                // This is our fixed value.
                //
                String fixedUuidText = "3f2a9c1e-5b7d-4e8a-9c0f-1a2b3c4d5e6f";
                // The fixed string is echoed, then parsed into a UUID below.
                player.sendMessage("<BED> {1} UUID='" + fixedUuidText + "'. ");

                // We can make a usable UUID from this String!
                //
                UUID fixedUuid = UUID.fromString(fixedUuidText);
                // getPlayer(UUID) returns null when no online player has that UUID, hence the
                // "offline" fallback.
                Player fixedPlayer = this.getServer().getPlayer(fixedUuid);
                player.sendMessage("<BED> {1} Player='" + ( fixedPlayer != null ? fixedPlayer.getName() : "offline" ) + "'. ");

                // And we can get a UUID value String from our player reference
                //
                String ownUuidText = player.getUniqueId().toString();
                player.sendMessage("<BED> {2} UUID='" + ownUuidText + "'. ");

                // Again and again...
                //
                UUID ownUuid = UUID.fromString(ownUuidText);
                // The sender is online, so looking up their own UUID finds them.
                player.sendMessage("<BED> {2} Player='" + this.getServer().getPlayer(ownUuid).getName() + "'. ");

                // Now, can we interconvert?
                //
                String uuidText = player.getUniqueId().toString(); // Get ID from player.
                player.sendMessage("<BED> {3} UUID='" + uuidText + "'. ");

                // Encoding "a-1" gives "#612d31": 'a'=0x61, '-'=0x2d, '1'=0x31. Every UUID
                // character encodes to two hex digits, so hexDecode reads the text back exactly.
                String safeId = hexEncode(uuidText);                    // Get SafeID from UUID String
                player.sendMessage("<BED> {3} SafeID='" + safeId + "'. ");

                String decodedUuidText = hexDecode(safeId);         // Get UUID Stirng from SafeID
                player.sendMessage("<BED> {3} UUID='" + decodedUuidText + "'. ");

                UUID decodedUuid = UUID.fromString(decodedUuidText);        // Get UUID from UUID String
                player.sendMessage("<BED> {3} Player='" + this.getServer().getPlayer(decodedUuid).getName() + "'. ");


                // The connection is opened only for a player sender and closed in the finally
                // below.
                connection = sqlOpen(dbName);

                try {
                    statement = connection.prepareStatement(
                        "select * from bed order by player; ");

                    // If the query fails, data is null, next() throws, and the catch logs it.
                    data = sqlQuery(connection, statement);
                    // Each row shows only X, Z and the encoded player ID. World and Y are not
                    // printed.
                    while ( data.next() ) {
                        player.sendMessage("<BED> Bed at location (" +  
                            data.getLong("locx") + ", " + 
                            data.getLong("locz") + ") claimed by player '" +
                            data.getString("player") + "'. ");
                        count++;
                    }

                    // Check our final count.
                    //
                    if ( count == 0 ) {
                        player.sendMessage("<BED> No beds found. ");
                    }

                    // The finally block still closes the connection after this return.
                    return( true );
                }
                catch (Exception oops) {
                    logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. ");
                    oops.printStackTrace(System.err);
                }
                finally {
                    sqlClose(connection);
                }
            }
            else { 
                // Senders that are not players, such as the console, get only this message.
                sender.sendMessage("[" + pdfFile.getName() + "] This command can only be issued by a player in the game. ");
            }
            // Also reached after the catch, so a failed listing still reports the command as
            // handled.
            return(true);
        }
        else {
            return(false);
        }
    }

    /* ///////////////////////////////////////////////////////
     * ////////// ampEncode, ampDecode ////////////////////// 
     * /////////////////////////////////////////////////////// */

    private String ampEncode(String text) {
        // Replaces each listed character with a named &...; entity, e.g. "my world" becomes
        // "my&space;world". ampDecode reverses it with the same names.
        text = findReplace(text, "<", "&lt;");
        text = findReplace(text, ">", "&gt;");
        text = findReplace(text, "(", "&lparen;");
        text = findReplace(text, ")", "&rparen;");
        text = findReplace(text, "'", "&apost;");
        text = findReplace(text, "\"", "&quote;");
        text = findReplace(text, "\\", "&bslash;");
        text = findReplace(text, "/", "&slash;");
        text = findReplace(text, " ", "&space;");
        text = findReplace(text, ",", "&comma;");
        text = findReplace(text, "%", "&percent;");
        // The dash is encoded too, so a world named "my-world" is stored as "my&ndash;world".
        text = findReplace(text, "-", "&ndash;");
        text = findReplace(text, "?", "&quest;");
        return( text );
    } // ---- End ampEncode ---- //

    private String ampDecode(String text) {
        // Reverses ampEncode entity by entity, e.g. "my&ndash;world" gives back "my-world".
        text = findReplace(text, "&lt;", "<");
        text = findReplace(text, "&gt;", ">");
        text = findReplace(text, "&lparen;", "(");
        text = findReplace(text, "&rparen;", ")");
        text = findReplace(text, "&apost;", "'");
        text = findReplace(text, "&quote;", "\"");
        text = findReplace(text, "&bslash;", "\\");
        text = findReplace(text, "&slash;", "/");
        text = findReplace(text, "&space;", " ");
        text = findReplace(text, "&comma;", ",");
        text = findReplace(text, "&percent;", "%");
        text = findReplace(text, "&ndash;", "-");
        text = findReplace(text, "&quest;", "?");
        return( text );
    } // ---- End ampDecode ---- //

    /**
     * Replaces every occurrence of find, one at a time from the left, until indexOf finds none.
     * For example, ("a b c", " ", "&space;") gives "a&space;b c", then "a&space;b&space;c".
     * replace must not contain find, or the loop never ends.
     */
    private String findReplace(String text, String find, String replace) {
        boolean finding = true;
        int textIx = 0;
        while ( finding ) {
            // The search restarts from index 0 each pass, so text created by an earlier
            // replacement is searched again.
            textIx = text.indexOf(find);
            if ( textIx >= 0 ) {
                // The match covers the whole text, so the result is just replace.
                if ( (textIx == 0) && ( (textIx + find.length()) >= text.length() ) ) { // full replacement!
                    text = replace;
                }
                else if ( textIx == 0 ) { // start refactor.
                    // Match at the start: replace followed by the text after the match.
                    text = replace + text.substring(find.length());
                }
                else if ( (textIx + find.length()) > text.length() ) { // end refactor
                    text = text.substring(0, textIx-1) + replace;
                }
                else { // middle refactor
                    // Splices replace between the text before and after the match. A match at the
                    // end leaves an empty tail.
                    text = text.substring(0, textIx) + replace + text.substring(textIx + find.length(), text.length());
                }
            }
            else {
                finding = false;
            }
        }
        return( text );
    } // ---- End findReplace ---- //

    /* ///////////////////////////////////////////////////////
     * ////////// hexEncode, hexDecode ////////////////////// 
     * /////////////////////////////////////////////////////// */
    private static String hexEncode(String textValue) {
        // Prefixes "#" and appends each character code in unpadded lowercase hex. hexDecode reads
        // fixed pairs, so the round trip holds only when every character code is between 0x10 and
        // 0xff, as it is for UUID text.
        char[] chars = textValue.toCharArray();                 // Split the text into its characters.
        String hex = "#";
        try {
            for ( int ix = 0; ix < chars.length; ix++ ) {       // For each of the characters...
                hex += Integer.toHexString( chars[ix]);         // Add the character value to the hex String.
            }
        }
        catch (Exception oops) { // In case the conversion breaks, return a default value.
            // On any failure the fixed "#00" is returned instead of a partial string.
            return("#00");
        }
        return( hex );
    } // ---- End hexEncode ---- //

    private static String hexDecode(String hexValue) {
        String textValue = "";
        // Input without the "#" prefix gives the empty string.
        if ( hexValue.startsWith("#") ) {                                   // Check for encoded start.
            // Starts after the "#" and reads two hex digits per character.
            for ( int ix = 1; ix < hexValue.length(); ix += 2 ) {   // For each pair.
                try {
                    // An odd digit count makes the last substring run past the end. For example,
                    // "#612" yields 'a', then substring(3,5) on length 4 throws and the method
                    // returns " ".
                    textValue += (char)(Integer.parseInt(hexValue.substring( ix, ix+2), 16)); // Convert hexpair to a character.
                }
                catch (Exception oops) { // In case the conversion breaks, return a default value.
                    return(" ");
                }
            }
        }
        return( textValue );
    } // ---- End hexDecode ---- //

}
