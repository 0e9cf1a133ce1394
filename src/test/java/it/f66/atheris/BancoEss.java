package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Il banco con Essentials: qualche parola in più. */
abstract class BancoEss extends Banco {

    /** Un clic nella cassa; l'azione parte al tick dopo. */
    String clic(String nome, int casella) {
        return fai("click " + nome + " " + casella, "wait 1");
    }

    /** Clicca l'ultimo bottone di chat con questa etichetta arrivato al giocatore nel testo dato. */
    String link(String testo, String nome, String etichetta) {
        String n = null;
        Pattern bottone = Pattern.compile("\\[(\\d+)]\\[" + Pattern.quote(etichetta));
        for (String r : testo.split("\n")) {
            Matcher m = bottone.matcher(r);
            while (r.startsWith(nome + ": ") && m.find()) n = m.group(1);
        }
        assertNotNull(n, "nessun [" + etichetta + "] per " + nome + " in:\n" + testo);
        return fai("link " + nome + " " + n);
    }

    static void manca(String testo, String... pezzi) {
        for (String p : pezzi) assertFalse(testo.contains(p), "c'è «" + p + "» in:\n" + testo);
    }

    static void dorme(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }
}
