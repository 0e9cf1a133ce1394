// Stand-in for Bukkit's org.bukkit.command.CommandMap: commands by name, by alias and by plugin:name.
package org.bukkit.command;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandMap {
    private final Map<String, Command> comandi = new ConcurrentHashMap<>();

    /** Il nome vince sugli alias già presi; "prefisso:nome" resta sempre raggiungibile. */
    public boolean register(String prefisso, Command c) {
        String nome = c.getName().toLowerCase(Locale.ROOT);
        comandi.put(prefisso.toLowerCase(Locale.ROOT) + ":" + nome, c);
        boolean libero = comandi.putIfAbsent(nome, c) == null;
        for (String a : c.getAliases()) comandi.putIfAbsent(a.toLowerCase(Locale.ROOT), c);
        return libero;
    }

    public Command getCommand(String nome) { return nome == null ? null : comandi.get(nome.toLowerCase(Locale.ROOT)); }
}
