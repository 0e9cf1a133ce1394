// Stand-in for Cumulus's org.geysermc.cumulus.response.SimpleFormResponse: which button of a simple form was pressed.
package org.geysermc.cumulus.response;

public final class SimpleFormResponse {
    private final int bottone;

    public SimpleFormResponse(int bottone) { this.bottone = bottone; }

    /** Da 0, nell'ordine in cui i bottoni sono stati aggiunti. */
    public int clickedButtonId() { return bottone; }
}
