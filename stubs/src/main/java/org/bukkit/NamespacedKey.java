// Stand-in for the Bukkit API type org.bukkit.NamespacedKey: a key in a plug-in's namespace.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.java.JavaPlugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(JavaPlugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** The key that toString gave: namespace:key. */
    public static NamespacedKey fromString(String string) {
        // A string without a colon throws here, unlike Bukkit, which reads it as a key in the
        // minecraft namespace.
        return new NamespacedKey(string.substring(0, string.indexOf(':')), string.substring(string.indexOf(':') + 1));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, key); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
