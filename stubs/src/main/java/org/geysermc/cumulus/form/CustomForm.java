// Stand-in for Cumulus's org.geysermc.cumulus.form.CustomForm: a Bedrock form of labels and text inputs.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.CustomFormResponse;

import controfigura.geyser.Geyser;

public final class CustomForm implements Form {
    /** Una riga del form: un'etichetta, o un campo di testo col suo suggerimento. */
    private record Parte(boolean campo, String testo, String suggerimento) {}

    private final String titolo;
    private final List<Parte> parti;
    private final Consumer<CustomFormResponse> valida;
    private final Runnable chiusa;

    private CustomForm(String titolo, List<Parte> parti, Consumer<CustomFormResponse> valida, Runnable chiusa) {
        this.titolo = titolo;
        this.parti = List.copyOf(parti);
        this.valida = valida;
        this.chiusa = chiusa;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends FormBuilder<Builder, CustomForm, CustomFormResponse> {
        private final List<Parte> parti = new ArrayList<>();

        public Builder label(String testo) { parti.add(new Parte(false, testo, "")); return this; }

        public Builder input(String testo, String suggerimento) { parti.add(new Parte(true, testo, suggerimento)); return this; }

        @Override public CustomForm build() { return new CustomForm(titolo, parti, valida, chiusa); }
    }

    private long campi() { return parti.stream().filter(Parte::campo).count(); }

    @Override
    public String righe() {
        StringBuilder sb = new StringBuilder("custom form \"").append(Geyser.nudo(titolo)).append('"');
        int i = 0;
        for (Parte p : parti) {
            if (!p.campo()) {
                for (String r : Geyser.nudo(p.testo()).split("\n", -1)) sb.append("\n  | ").append(r);
                continue;
            }
            sb.append("\n  input ").append(++i).append(": ").append(Geyser.nudo(p.testo()));
            if (!p.suggerimento().isEmpty()) sb.append("  (hint \"").append(Geyser.nudo(p.suggerimento())).append("\")");
        }
        return sb.toString();
    }

    /** I valori dei campi in ordine, separati da "|"; quelli che mancano restano vuoti, uno di troppo non è valido. */
    @Override
    public void rispondi(String risposta, Consumer<String> stampa) {
        if (risposta.equals("close")) { stampa.accept("closed the form"); chiusa.run(); return; }
        List<String> valori = risposta.isEmpty() ? List.of() : Arrays.asList(risposta.split("\\|", -1));
        if (valori.size() > campi()) {
            stampa.accept("invalid answer: " + valori.size() + " values for " + campi() + " inputs: the form is gone");
            chiusa.run();
            return;
        }
        List<Object> tutti = new ArrayList<>(valori);
        while (tutti.size() < campi()) tutti.add("");
        stampa.accept("sent " + String.join(" | ", valori));
        valida.accept(new CustomFormResponse(tutti));
    }
}
