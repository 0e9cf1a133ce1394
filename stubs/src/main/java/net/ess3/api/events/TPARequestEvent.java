// Stand-in for EssentialsX's net.ess3.api.events.TPARequestEvent: a tpa/tpahere about to be kept (cancellable).
package net.ess3.api.events;

import com.earth2me.essentials.CommandSource;
import com.earth2me.essentials.User;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class TPARequestEvent extends Event implements Cancellable {
    private final CommandSource mittente;
    private final User bersaglio;
    private final boolean qui;

    public TPARequestEvent(CommandSource mittente, User bersaglio, boolean qui) {
        this.mittente = mittente; this.bersaglio = bersaglio; this.qui = qui;
    }

    public CommandSource getRequester() { return mittente; }
    public User getTarget() { return bersaglio; }
    public boolean isTeleportHere() { return qui; }
}
