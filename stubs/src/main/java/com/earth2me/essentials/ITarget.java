// Stand-in for EssentialsX's com.earth2me.essentials.ITarget: where a teleport goes, read when it is needed.
package com.earth2me.essentials;

import org.bukkit.Location;

public interface ITarget {
    Location getLocation();
}
