// Stand-in for the Bukkit API type org.bukkit.scoreboard.Scoreboard: holds nothing here.
package org.bukkit.scoreboard;

public class Scoreboard {
}
