// Stand-in for the Bukkit API type org.bukkit.scoreboard.ScoreboardManager: hands out the main scoreboard.
package org.bukkit.scoreboard;

public class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() { return main; }
}
