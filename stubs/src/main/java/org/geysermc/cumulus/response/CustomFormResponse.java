// Stand-in for Cumulus's org.geysermc.cumulus.response.CustomFormResponse: the values of a custom form's inputs, read in order.
package org.geysermc.cumulus.response;

import java.util.List;
import java.util.NoSuchElementException;

public final class CustomFormResponse {
    private final List<Object> valori;
    private int letti;

    public CustomFormResponse(List<Object> valori) { this.valori = List.copyOf(valori); }

    public boolean hasNext() { return letti < valori.size(); }

    public Object next() {
        if (!hasNext()) throw new NoSuchElementException("no more values");
        return valori.get(letti++);
    }
}
