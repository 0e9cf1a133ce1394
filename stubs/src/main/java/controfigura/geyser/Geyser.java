// Part of the Geyser stand-in (plugin "Geyser-Spigot"; the real one bridges Bedrock clients): the plugin, which makes a
// Bedrock connection for `join NAME bedrock [touch]`, and the console's `form` word that answers a form.
package controfigura.geyser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.api.util.InputMode;

import controfigura.Server;

public final class Geyser extends JavaPlugin implements GeyserApi, Listener {
    private static volatile Geyser attivo;

    /** Le connessioni Bedrock dei giocatori online. */
    private final Map<UUID, Connessione> connessioni = new ConcurrentHashMap<>();

    /** Per GeyserApi.api(): il plugin acceso. */
    public static GeyserApi api() {
        Geyser g = attivo;
        if (g == null) throw new IllegalStateException("Geyser is not running");
        return g;
    }

    /** Un testo dei form senza i codici di colore "§x". */
    public static String nudo(String t) { return t == null ? "" : t.replaceAll("§.", ""); }

    @Override
    public void onEnable() {
        Server s = Server.get();
        s.allIngresso((p, segni) -> {
            if (isEnabled() && segni.contains("bedrock"))
                connessioni.put(p.getUniqueId(), new Connessione(p, segni.contains("touch") ? InputMode.TOUCH : InputMode.KEYBOARD_MOUSE));
        });
        s.allaChiusura(p -> {
            Connessione c = connessioni.get(p.getUniqueId());
            return c != null && c.rispondi("close");
        });
        s.parola("form", resto -> {
            String[] w = resto.trim().split("\\s+", 2);
            Player p = s.giocatore(w[0], true);
            if (p == null) throw new IllegalArgumentException(w[0] + " is not online");
            Connessione c = connessioni.get(p.getUniqueId());
            if (c == null) throw new IllegalArgumentException(p.getName() + " is not a Bedrock player");
            if (!c.rispondi(w.length > 1 ? w[1] : "")) throw new IllegalStateException(p.getName() + " has no form open");
        });
        getServer().getPluginManager().registerEvents(this, this);
        attivo = this;
    }

    @Override
    public void onDisable() {
        if (attivo == this) attivo = null;
        connessioni.clear();
    }

    /** Chi esce perde la connessione, e il form che aveva aperto resta senza risposta. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUscita(PlayerQuitEvent e) { connessioni.remove(e.getPlayer().getUniqueId()); }

    @Override public boolean isBedrockPlayer(UUID uuid) { return connessioni.containsKey(uuid); }

    @Override public GeyserConnection connectionByUuid(UUID uuid) { return connessioni.get(uuid); }

    @Override
    public boolean sendForm(UUID uuid, FormBuilder<?, ?, ?> form) {
        Connessione c = connessioni.get(uuid);
        if (c == null) return false;
        c.manda(form.build());
        return true;
    }
}
