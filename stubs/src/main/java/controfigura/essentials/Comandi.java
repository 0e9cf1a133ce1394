// Stand-in for EssentialsX's commands home, sethome, delhome, warp, setwarp, kit, tpa, tpahere, tpaall, tpaccept,
// tpdeny, tpacancel, ignore and vanish: each does its plain work with plain chat messages and fires Essentials' events.
package controfigura.essentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.earth2me.essentials.CommandSource;
import com.earth2me.essentials.Kit;
import com.earth2me.essentials.User;

import net.ess3.api.events.TPARequestEvent;
import net.essentialsx.api.v2.events.TeleportRequestResponseEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;

final class Comandi {
    private final Essentials ess;

    Comandi(Essentials ess) { this.ess = ess; }

    /** Falso quando manca un argomento: il server mostra l'uso del plugin.yml. */
    boolean esegui(CommandSender s, String nome, String[] a) {
        if (!(s instanceof Player p)) { s.sendMessage("Only players can use /" + nome + "."); return true; }
        User u = ess.getUser(p);
        String primo = a.length > 0 ? a[0] : null;
        switch (nome) {
            case "home" -> casa(p, u, primo);
            case "sethome" -> {
                String n = primo == null ? "home" : primo;
                if (!valido(p, n)) return true;
                u.casa(n, p.getLocation());
                p.sendMessage("Home " + n.toLowerCase(Locale.ROOT) + " set.");
            }
            case "delhome" -> {
                if (primo == null) return false;
                if (!u.getHomes().contains(primo.toLowerCase(Locale.ROOT))) { p.sendMessage("Home " + primo + " does not exist."); return true; }
                u.casa(primo, null);
                p.sendMessage("Home " + primo.toLowerCase(Locale.ROOT) + " has been removed.");
            }
            case "warp" -> warp(p, u, primo);
            case "setwarp" -> {
                if (primo == null) return false;
                if (!valido(p, primo)) return true;
                ess.mettiWarp(primo, p.getLocation());
                p.sendMessage("Warp " + primo + " set.");
            }
            case "kit" -> kit(p, u, primo);
            case "tpa", "tpahere" -> {
                if (primo == null) return false;
                Player t = Bukkit.getPlayer(primo);
                if (t == null) { p.sendMessage("Player " + primo + " not found."); return true; }
                if (t == p) { p.sendMessage("You cannot send a teleport request to yourself."); return true; }
                if (chiedi(p, t, p, nome.equals("tpahere"))) {
                    p.sendMessage("Request sent to " + t.getName() + ".");
                    p.sendMessage("To cancel this request, type /tpacancel " + t.getName() + ".");
                }
            }
            case "tpaall" -> {
                Player da = primo == null ? p : Bukkit.getPlayer(primo);
                if (da == null) { p.sendMessage("Player " + primo + " not found."); return true; }
                int n = 0;
                for (Player t : Bukkit.getOnlinePlayers()) if (t != da && chiedi(p, t, da, true)) n++;
                p.sendMessage("Teleport request sent to " + n + (n == 1 ? " player." : " players."));
            }
            case "tpaccept", "tpdeny" -> rispondi(p, u, primo, nome.equals("tpaccept"));
            case "tpacancel" -> {
                int n = 0;
                for (Player t : Bukkit.getOnlinePlayers())
                    if ((primo == null || t.getName().equalsIgnoreCase(primo))
                            && ess.getUser(t).richieste.remove(p.getUniqueId()) != null) n++;
                p.sendMessage(n == 0 ? "You have no pending teleport requests." : "Cancelled " + n + " teleport request" + (n == 1 ? "." : "s."));
            }
            case "ignore" -> {
                if (primo == null) return false;
                Player t = Bukkit.getPlayer(primo);
                if (t == null) { p.sendMessage("Player " + primo + " not found."); return true; }
                if (t == p) { p.sendMessage("You cannot ignore yourself."); return true; }
                p.sendMessage(u.ignora(ess.getUser(t)) ? "You are now ignoring " + t.getName() + "."
                        : "You are no longer ignoring " + t.getName() + ".");
            }
            case "vanish" -> {
                Player t = primo == null ? p : Bukkit.getPlayer(primo);
                if (t == null) { p.sendMessage("Player " + primo + " not found."); return true; }
                if (t != p && !p.hasPermission("essentials.vanish.others")) { p.sendMessage("You do not have permission to vanish others."); return true; }
                boolean via = t.getMetadata("vanished").stream().noneMatch(MetadataValue::asBoolean);
                t.setMetadata("vanished", new FixedMetadataValue(ess, via));
                for (Player x : Bukkit.getOnlinePlayers()) if (via) x.hidePlayer(ess, t); else x.showPlayer(ess, t);
                p.sendMessage("Vanish " + (via ? "enabled" : "disabled") + " for " + t.getName() + ".");
            }
            default -> { return false; }
        }
        return true;
    }

    /** Nomi di case e warp: lettere, cifre, - e _. */
    private static boolean valido(Player p, String n) {
        if (n.matches("[A-Za-z0-9_-]{1,32}")) return true;
        p.sendMessage("Invalid name: use letters, digits, - and _.");
        return false;
    }

    private void casa(Player p, User u, String nome) {
        List<String> case_ = u.getHomes();
        String n = nome != null ? nome : case_.size() == 1 ? case_.get(0) : "home";
        Location l = u.getHome(n);
        if (l != null) { ess.salta(u, u, l::clone); return; }
        if (case_.isEmpty()) p.sendMessage("You have no home. Set one with /sethome.");
        else p.sendMessage((nome == null ? "" : "Home " + nome + " not found. ") + "Homes: " + String.join(", ", case_));
    }

    private void warp(Player p, User u, String nome) {
        List<String> miei = new ArrayList<>();
        for (String w : ess.getWarps().getList()) if (permesso(p, w)) miei.add(w);
        if (nome == null) {
            p.sendMessage(miei.isEmpty() ? "There are no warps." : "Warps: " + String.join(", ", miei));
            return;
        }
        String w = ess.nomeWarp(nome);
        Location l = w == null ? null : ess.luogoWarp(w);
        if (l == null) p.sendMessage("Warp " + nome + " does not exist.");
        else if (!permesso(p, w)) p.sendMessage("You do not have permission to use warp " + w + ".");
        else ess.salta(u, u, l::clone);
    }

    private boolean permesso(Player p, String warp) {
        return !ess.getSettings().getPerWarpPermission() || p.hasPermission("essentials.warps.*")
                || p.hasPermission("essentials.warps." + warp.toLowerCase(Locale.ROOT));
    }

    private void kit(Player p, User u, String nome) {
        String k = null;
        List<String> miei = new ArrayList<>();
        for (String x : ess.getKits().getKitKeys()) {
            if (!p.hasPermission("essentials.kits." + x.toLowerCase(Locale.ROOT))) continue;
            miei.add(x);
            if (x.equalsIgnoreCase(nome)) k = x;
        }
        if (nome == null) { p.sendMessage(miei.isEmpty() ? "There are no kits for you." : "Kits: " + String.join(", ", miei)); return; }
        if (k == null) { p.sendMessage("Kit " + nome + " does not exist, or you may not use it."); return; }
        Kit kit;
        try {
            kit = new Kit(k, ess);
        } catch (Exception e) {
            p.sendMessage(e.getMessage());
            return;
        }
        long quando = kit.getNextUse(u);
        if (quando < 0) { p.sendMessage("You can't use kit " + k + " again."); return; }
        if (quando > 0) {
            p.sendMessage("You can't use kit " + k + " again for " + Essentials.secondi((quando - System.currentTimeMillis() + 999) / 1000) + ".");
            return;
        }
        for (String riga : kit.getItems()) {
            // Only the first two words of a kit line are used here, as the item name and the
            // amount, and anything after them is ignored; EssentialsX kit lines can also carry
            // item meta after the amount, such as enchantments and names.
            String[] pz = riga.trim().split("\\s+");
            try {
                ItemStack o = ess.getItemDb().get(pz[0]);
                o.setAmount(pz.length > 1 ? Integer.parseInt(pz[1]) : 1);
                for (ItemStack resto : p.getInventory().addItem(o).values()) p.getWorld().dropItemNaturally(p.getLocation(), resto);
            } catch (Exception e) {
                ess.getLogger().warning("Kit " + k + ": cannot give \"" + riga + "\": " + e.getMessage());
            }
        }
        u.kitPreso(k, System.currentTimeMillis());
        p.sendMessage("Received kit " + k + ".");
    }

    /** Una richiesta a {@code t} da parte di {@code da} (mandata da {@code mittente}): vero se è stata tenuta. */
    private boolean chiedi(Player mittente, Player t, Player da, boolean qui) {
        User ut = ess.getUser(t);
        if (ut.isIgnoredPlayer(ess.getUser(da))) {
            mittente.sendMessage(t.getName() + " is ignoring " + (da == mittente ? "you." : da.getName() + "."));
            return false;
        }
        if (!new TPARequestEvent(new CommandSource(mittente), ut, qui).callEvent()) return false;
        ut.richieste.remove(da.getUniqueId());
        ut.richieste.put(da.getUniqueId(), new User.TpaRequest(da.getUniqueId(), da.getName(), qui, System.currentTimeMillis()));
        t.sendMessage(da.getName() + (qui ? " has requested that you teleport to them." : " has requested to teleport to you."));
        long scade = ess.getSettings().getTpaAcceptCancellation();
        t.sendMessage("To teleport, type /tpaccept. To deny, type /tpdeny."
                + (scade > 0 ? " This request will time out after " + Essentials.secondi(scade) + "." : ""));
        return true;
    }

    private void rispondi(Player p, User u, String nome, boolean si) {
        long scade = ess.getSettings().getTpaAcceptCancellation();
        long ora = System.currentTimeMillis();
        if (scade > 0) u.richieste.values().removeIf(r -> ora - r.quando > scade * 1000);
        User.TpaRequest r = null;
        for (User.TpaRequest x : u.richieste.values()) if (nome == null || x.nome.equalsIgnoreCase(nome)) r = x;
        if (r == null) { p.sendMessage("You do not have a pending request" + (nome == null ? "." : " from " + nome + ".")); return; }
        Player da = Bukkit.getPlayer(r.chi);
        if (da == null) { u.richieste.remove(r.chi); p.sendMessage(r.nome + " is not online."); return; }
        User ud = ess.getUser(da);
        if (!new TeleportRequestResponseEvent(u, ud, r, si).callEvent()) return;
        u.richieste.remove(r.chi);
        if (!si) {
            p.sendMessage("Teleport request denied.");
            da.sendMessage(p.getName() + " denied your teleport request.");
            return;
        }
        p.sendMessage("Teleport request accepted.");
        da.sendMessage(p.getName() + " accepted your teleport request.");
        if (r.isHere()) ess.salta(u, ud, () -> { Player x = ud.getBase(); return x == null ? null : x.getLocation(); });
        else ess.salta(ud, ud, () -> { Player x = u.getBase(); return x == null ? null : x.getLocation(); });
    }
}
