// Stand-in for EssentialsX's net.essentialsx.api.v2.events.TeleportRequestResponseEvent: a teleport request is
// being accepted or denied (cancellable).
package net.essentialsx.api.v2.events;

import com.earth2me.essentials.User;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class TeleportRequestResponseEvent extends Event implements Cancellable {
    private final User ricevente, richiedente;
    private final User.TpaRequest richiesta;
    private final boolean si;

    public TeleportRequestResponseEvent(User ricevente, User richiedente, User.TpaRequest richiesta, boolean si) {
        this.ricevente = ricevente; this.richiedente = richiedente; this.richiesta = richiesta; this.si = si;
    }

    public User getRequestee() { return ricevente; }
    public User getRequester() { return richiedente; }
    public User.TpaRequest getTpaRequest() { return richiesta; }
    public boolean isAccept() { return si; }
}
