/*
 * Holds three boolean flags, each false by default, one per spot.
 */
package jp.co.norvemex.wispr.froyo;

public class WISPrSuggestion {
    public boolean is0002SB = false;
    public boolean is0000SB = false;
    public boolean isFON = false;
}
