/*
 * Pairs one public OrgIdData value with a public, growable list of WifiData entries, and prints
 * both through toString.
 */
package jp.co.norvemex.wispr.froyo;

import java.util.ArrayList;
import java.util.List;

public class SwsData {
    //---------------------------------------------------------------------------
    // Public field
    //---------------------------------------------------------------------------
    public OrgIdData orgIdData;

    public List<WifiData> wifiData = new ArrayList<>();

    //---------------------------------------------------------------------------
    // Public Method
    //---------------------------------------------------------------------------
    public void add(WifiData wifiData) {
        // Appends without checking, so the same entry can be added more than once.
        this.wifiData.add(wifiData);
    }

    public void remove(WifiData wifiData) {
        // Removes only the first element equal to the argument, and does nothing if none matches.
        this.wifiData.remove(wifiData);
    }

    @Override
    public String toString() {
        return "SwsData{" +
                "orgIdData=" + orgIdData +
                ", wifiData=" + wifiData +
                '}';
    }
}
