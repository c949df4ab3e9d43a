// Stand-in for the Bukkit API: the kinds of item a player can hold.
package org.bukkit;

public enum Material { AIR, STICK }
