// Stand-in for Bukkit's org.bukkit.command.Command: a name, its aliases, usage and permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String nome;
    private String uso, permesso;
    private List<String> alias = new ArrayList<>();

    protected Command(String nome) { this.nome = nome; this.uso = "/" + nome; }

    public String getName() { return nome; }
    public String getUsage() { return uso; }
    /**
     * Null brings back "/name" here, where Bukkit stores an empty usage.
     */
    public Command setUsage(String u) { uso = u == null ? "/" + nome : u; return this; }
    public void setPermission(String p) { permesso = p; }
    public List<String> getAliases() { return alias; }
    public Command setAliases(List<String> a) { alias = new ArrayList<>(a); return this; }

    /** Senza messaggi: chi manda ha il permesso del comando (o il comando non ne chiede). */
    public boolean testPermissionSilent(CommandSender s) {
        if (permesso == null || permesso.isEmpty()) return true;
        for (String p : permesso.split(";")) if (s.hasPermission(p)) return true;
        return false;
    }

    public boolean testPermission(CommandSender s) {
        if (testPermissionSilent(s)) return true;
        s.sendMessage("You do not have permission to use this command.");
        return false;
    }

    public abstract boolean execute(CommandSender s, String etichetta, String[] args);

    /**
     * This is empty here; Bukkit's default suggests the online players' names that match the last
     * argument.
     */
    public List<String> tabComplete(CommandSender s, String etichetta, String[] args) { return List.of(); }
}
