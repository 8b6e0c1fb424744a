// Stand-in for the Bukkit server API: the command that a plug-in is asked to run.
package org.bukkit.command;

/**
 * Carries nothing here, unlike Bukkit's named Command.
 */
public class Command {
}
