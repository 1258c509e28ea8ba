/* Stand-in for the Vault API plug-in, written for DKLojaPlayer2's tests and console: only the members the plug-in calls. */
package net.milkbowl.vault;

import org.bukkit.plugin.java.JavaPlugin;

/** The Vault plug-in itself: the economy comes from the provider registered in the ServicesManager. */
public class Vault extends JavaPlugin {
}
