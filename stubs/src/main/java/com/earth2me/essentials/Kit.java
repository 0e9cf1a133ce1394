// Stand-in for EssentialsX's com.earth2me.essentials.Kit: a kit from kits.yml, its item lines and when a player
// may take it again.
package com.earth2me.essentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ess3.api.IEssentials;

public class Kit {
    private final String nome;
    private final long attesaS;
    private final List<String> roba = new ArrayList<>();

    public Kit(String nome, IEssentials ess) throws Exception {
        Map<String, Object> sez = ess.getKits().getKit(nome);
        if (sez == null) throw new Exception("Kit " + nome + " does not exist");
        this.nome = nome;
        this.attesaS = sez.get("delay") instanceof Number n ? n.longValue() : 0;
        if (sez.get("items") instanceof List<?> l) for (Object o : l) roba.add(String.valueOf(o));
    }

    public List<String> getItems() { return new ArrayList<>(roba); }

    /** 0 se si può prendere ora, -1 se era da una volta sola ed è stato preso, altrimenti l'istante (ms) in cui torna pronto. */
    public long getNextUse(User u) {
        long preso = u.kitPreso(nome);
        if (preso <= 0 || attesaS == 0) return 0;
        if (attesaS < 0) return -1;
        long pronto = preso + attesaS * 1000;
        return pronto <= System.currentTimeMillis() ? 0 : pronto;
    }
}
