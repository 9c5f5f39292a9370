// Stand-in for the Bukkit API type org.bukkit.event.Listener: marks a class that holds event handlers.
package org.bukkit.event;

public interface Listener {
}
