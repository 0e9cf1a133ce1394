// Stand-in for Cumulus's org.geysermc.cumulus.form.util.FormBuilder: title and result handlers of any form builder.
package org.geysermc.cumulus.form.util;

import java.util.function.Consumer;

import org.geysermc.cumulus.form.Form;

public abstract class FormBuilder<B extends FormBuilder<B, F, R>, F extends Form, R> {
    protected String titolo = "";
    protected Consumer<R> valida = r -> {};
    protected Runnable chiusa = () -> {};

    public B title(String titolo) { this.titolo = titolo; return questo(); }

    public B validResultHandler(Consumer<R> gestore) { valida = gestore; return questo(); }

    /**
     * Cumulus also keeps separate closed and invalid handlers. This stub has one Runnable for
     * both.
     */
    public B closedOrInvalidResultHandler(Runnable gestore) { chiusa = gestore; return questo(); }

    public abstract F build();

    @SuppressWarnings("unchecked")
    private B questo() { return (B) this; }
}
