// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.block;

/** Only its name is needed: XSeries' overloads mention it. */
public interface Skull extends BlockState {
}
