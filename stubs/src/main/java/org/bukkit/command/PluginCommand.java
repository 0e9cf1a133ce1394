// Stand-in for Bukkit's org.bukkit.command.PluginCommand: a command from a plugin.yml, run by its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor esecutore;
    private TabCompleter completa;

    public PluginCommand(String nome, Plugin plugin) { super(nome); this.plugin = plugin; }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor e) { esecutore = e; }
    public void setTabCompleter(TabCompleter t) { completa = t; }

    @Override
    public boolean execute(CommandSender s, String etichetta, String[] args) {
        // A disabled plugin's command quietly returns true here, where Bukkit throws a
        // CommandException.
        if (!plugin.isEnabled() || !testPermission(s)) return true;
        CommandExecutor e = esecutore != null ? esecutore : plugin instanceof CommandExecutor ce ? ce : null;
        boolean ok = e != null && e.onCommand(s, this, etichetta, args);
        if (!ok && !getUsage().isEmpty())
            for (String riga : getUsage().replace("<command>", etichetta).split("\n")) s.sendMessage(riga);
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender s, String etichetta, String[] args) {
        TabCompleter t = completa != null ? completa : plugin instanceof TabCompleter tc ? tc : null;
        List<String> r = t == null ? null : t.onTabComplete(s, this, etichetta, args);
        // A null result gives an empty list here, where Bukkit falls back to suggesting player
        // names.
        return r == null ? List.of() : r;
    }
}
