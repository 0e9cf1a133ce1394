// Part of the stand-in server: the ClickCallback.Provider that Adventure finds as a service, and the dialog actions,
// each kept with its uses left and its expiry.
package controfigura;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

public final class Richiami implements ClickCallback.Provider {
    static final Key CHIAVE = Key.key("controfigura", "clic");

    private static final class Voce {
        final DialogActionCallback fa;
        int usi;
        final long scade;
        Voce(DialogActionCallback fa, int usi, long scade) { this.fa = fa; this.usi = usi; this.scade = scade; }
    }

    private static final Map<String, Voce> voci = new ConcurrentHashMap<>();

    @Override
    public ClickEvent create(ClickCallback<Audience> richiamo, ClickCallback.Options opzioni) {
        return ClickEvent.custom(CHIAVE, registra((v, chi) -> richiamo.accept(chi), opzioni));
    }

    public static String registra(DialogActionCallback fa, ClickCallback.Options o) {
        String id = UUID.randomUUID().toString();
        long ora = System.currentTimeMillis();
        if (voci.size() > 1000) voci.values().removeIf(v -> ora > v.scade);
        voci.put(id, new Voce(fa, o.uses(), ora + o.lifetime().toMillis()));
        return id;
    }

    /** L'id del richiamo dietro un clic, o null se il clic è di altro tipo. */
    static String id(ClickEvent ce) {
        return ce.payload() instanceof ClickEvent.Payload.Custom c && CHIAVE.equals(c.key()) ? c.data() : null;
    }

    /** Esegue il richiamo se ha ancora usi e non è scaduto; falso altrimenti. */
    static boolean esegui(String id, DialogResponseView risposta, Audience chi) {
        Voce v = voci.get(id);
        if (v == null) return false;
        if (System.currentTimeMillis() > v.scade) { voci.remove(id); return false; }
        synchronized (v) {
            if (v.usi == 0) return false;
            if (v.usi > 0 && --v.usi == 0) voci.remove(id);
        }
        v.fa.accept(risposta, chi);
        return true;
    }
}
