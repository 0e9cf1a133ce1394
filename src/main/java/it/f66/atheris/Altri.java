package it.f66.atheris;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Integrazione con gli altri plugin: i loro metodi si cercano per nome e si chiamano per riflessione.
 */
final class Altri {

    // In ordine di precedenza
    private static final List<String> CON_PERCHE = List.of("MMS", "Dio", "Backrooms");
    private static final List<String> CON_STATO = List.of("Dio", "Backrooms");
    private static final NamespacedKey A_TERRA =
            NamespacedKey.fromString("assedio:a-terra");

    private final Map<String, Method> metodi = new HashMap<>();
    /** API di AuthMe in memoria, riletta quando cambia l'istanza del plugin. */
    private Plugin authMe;
    private Object authApi;
    private Method authOk;

    private Object chiama(String plugin, String metodo, Class<?>[] tipi, Object... argomenti) {
        Plugin p = Bukkit.getPluginManager().getPlugin(plugin);
        if (p == null || !p.isEnabled()) return null;
        String chiave = p.getClass().getName() + "@"
                + System.identityHashCode(p.getClass()) + "#" + metodo;
        Method m = metodi.get(chiave);
        if (m == null && !metodi.containsKey(chiave)) {
            try { m = p.getClass().getMethod(metodo, tipi); } catch (NoSuchMethodException e) { m = null; }
            metodi.put(chiave, m);
        }
        if (m == null) return null;
        try {
            return m.invoke(p, argomenti);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Il primo testo non vuoto dato da uno dei plugin, o null. */
    String perche(Player p, String tempo) {
        for (String plugin : CON_PERCHE) {
            Object o = chiama(plugin, "atherisPerche",
                    new Class<?>[]{Player.class, String.class}, p, tempo);
            if (o instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    /** Lo stato del giocatore raccolto dagli altri plugin, più "downed" e "in-limbo". */
    Map<String, Object> stato(Player p) {
        Map<String, Object> s = new HashMap<>();
        for (String plugin : CON_STATO)
            if (chiama(plugin, "atherisStato", new Class<?>[]{Player.class}, p) instanceof Map<?, ?> m)
                for (Map.Entry<?, ?> e : m.entrySet())
                    s.put(String.valueOf(e.getKey()), e.getValue());
        s.put("downed", aTerra(p));
        s.put("in-limbo", Boolean.TRUE.equals(
                chiama("Assedio", "inLimbo", new Class<?>[]{UUID.class}, p.getUniqueId())));
        return s;
    }

    /** Chiede a MMS se il giocatore è senza campo. */
    boolean senzaCampo(Player p) {
        return Boolean.TRUE.equals(
                chiama("MMS", "senzaCampo", new Class<?>[]{Player.class}, p));
    }

    static boolean aTerra(Player p) {
        return A_TERRA != null && p.getPersistentDataContainer().has(A_TERRA);
    }

    /**
     * Se il giocatore ha fatto il login su AuthMe.
     * Senza AuthMe ogni giocatore è già valido.
     */
    boolean autenticato(Player p) {
        Plugin authme = Bukkit.getPluginManager().getPlugin("AuthMe");
        if (authme == null || !authme.isEnabled()) return true;
        try {
            // Appena cambia l'istanza del plugin rileggo l'API
            if (authme != authMe) {
                Class<?> c = Class.forName("fr.xephi.authme.api.v3.AuthMeApi", true,
                        authme.getClass().getClassLoader());
                authApi = c.getMethod("getInstance").invoke(null);
                authOk = c.getMethod("isAuthenticated",
                        Player.class);
                authMe = authme;
            }
            return Boolean.TRUE.equals(authOk.invoke(authApi, p));
            // In caso di errore lascio passare
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            authMe = null;
            return true;
        }
    }
}
