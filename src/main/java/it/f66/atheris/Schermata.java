package it.f66.atheris;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Una finestra dei menu, in forma di dati: chi la definisce non deve
 * sapere come la si disegna.
 */
final class Schermata {

    /** Il genere di finestra. */
    enum Tipo { MENU, SCELTA, TESTO, AVVISO }

    /** L'aspetto di una voce. */
    enum Aspetto {
        NORMALE,
        RICHIESTA,
        VERDE,
        ROSSO
    }

    /** Una voce della lista: un testo, un'icona Java e una Bedrock, un'azione. */
    static final class Voce {
        /**
         * The constructor turns a null icon into PAPER, so this is never null.
         */
        Material icona = Material.PAPER; // mai null
        String iconaB;     // chiave texture Bedrock
        String testo;
        String sotto;       // riga sotto il testo
        Consumer<Player> fa;

        // se non null, la voce non si puo' usare e questo e' il motivo
        String spenta;
        Aspetto aspetto = Aspetto.NORMALE;

        Voce(Material icona, String iconaB, String testo, String sotto, Consumer<Player> fa) {
            this.icona = icona == null ? Material.PAPER : icona;
            this.iconaB = iconaB;
            this.testo = testo;
            this.sotto = sotto;
            this.fa = fa;
        }

        /**
         * Returns this so it can be chained onto the constructor.
         */
        Voce spenta(String perche) {
            this.spenta = perche;
            return this;
        }

        Voce aspetto(Aspetto aspetto) {
            this.aspetto = aspetto;
            return this;
        }
    }

    final Tipo tipo;
    final String titolo;
    String testo;
    /**
     * Entries are kept in insertion order.
     */
    final List<Voce> voci = new ArrayList<>();

    boolean radice;
    String spiegazione;

    // i campi dei dialoghi e cosa fare all'invio
    final List<String> campi = new ArrayList<>();
    BiConsumer<Player, List<String>> invio;

    boolean unaParola;
    boolean dialogo;
    boolean senzaIndietro;

    Schermata(Tipo tipo, String titolo, String testo) {
        this.tipo = tipo;
        this.titolo = titolo;
        this.testo = testo;
    }

    /**
     * Returns this so entries can be chained.
     */
    Schermata voce(Voce v) {
        voci.add(v);
        return this;
    }
}
