// Stand-in for Cumulus's org.geysermc.cumulus.form.SimpleForm: a Bedrock form with a text and a column of buttons.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

import controfigura.geyser.Geyser;

public final class SimpleForm implements Form {
    private record Bottone(String testo, FormImage immagine) {}

    private final String titolo, testo;
    private final List<Bottone> bottoni;
    private final Consumer<SimpleFormResponse> valida;
    private final Runnable chiusa;

    private SimpleForm(String titolo, String testo, List<Bottone> bottoni, Consumer<SimpleFormResponse> valida, Runnable chiusa) {
        this.titolo = titolo;
        this.testo = testo;
        this.bottoni = List.copyOf(bottoni);
        this.valida = valida;
        this.chiusa = chiusa;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends FormBuilder<Builder, SimpleForm, SimpleFormResponse> {
        private String testo = "";
        private final List<Bottone> bottoni = new ArrayList<>();

        public Builder content(String testo) { this.testo = testo; return this; }

        public Builder button(String testo) { bottoni.add(new Bottone(testo, null)); return this; }

        public Builder button(String testo, FormImage.Type tipo, String dati) {
            bottoni.add(new Bottone(testo, new FormImage(tipo, dati)));
            return this;
        }

        @Override public SimpleForm build() { return new SimpleForm(titolo, testo, bottoni, valida, chiusa); }
    }

    /**
     * Not in Cumulus: this stub renders the form as console text, numbers the buttons from 1, and
     * shows an image only as its type and data.
     */
    @Override
    public String righe() {
        StringBuilder sb = new StringBuilder("form \"").append(Geyser.nudo(titolo)).append('"');
        if (!testo.isEmpty()) for (String r : Geyser.nudo(testo).split("\n", -1)) sb.append("\n  | ").append(r);
        for (int i = 0; i < bottoni.size(); i++) {
            Bottone b = bottoni.get(i);
            sb.append("\n  [").append(i + 1).append("] ").append(Geyser.nudo(b.testo()).replace("\n", " / "));
            if (b.immagine() != null) sb.append("  (image ").append(b.immagine().type()).append(' ').append(b.immagine().data()).append(')');
        }
        return sb.toString();
    }

    /** Il numero del bottone, da 1 come sullo schermo; altro è una risposta non valida. */
    @Override
    public void rispondi(String risposta, Consumer<String> stampa) {
        // Not in Cumulus: a typed answer takes the place of the player's reply. "close",
        // non-numeric text and out-of-range numbers all run the one closed-or-invalid handler,
        // while answer n gives button id n - 1.
        if (risposta.equals("close")) { stampa.accept("closed the form"); chiusa.run(); return; }
        int n;
        try { n = Integer.parseInt(risposta.trim()); } catch (NumberFormatException e) { n = 0; }
        if (n < 1 || n > bottoni.size()) {
            stampa.accept("invalid answer \"" + risposta + "\" (buttons 1-" + bottoni.size() + "): the form is gone");
            chiusa.run();
            return;
        }
        stampa.accept("pressed " + Geyser.nudo(bottoni.get(n - 1).testo()).replace("\n", " / "));
        valida.accept(new SimpleFormResponse(n - 1));
    }
}
