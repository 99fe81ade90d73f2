/*
 * Holds the fields of one WiFi element read by XmlParser; any field whose child element is absent
 * stays null.
 */
package jp.co.norvemex.wispr.froyo;

public class WifiData {
    public String ssid;
    public String encryptionType;
    public String key;
    public String authType;
    public String startDate;
    public String endDate;

    @Override
    public String toString() {
        return "WifiData{" +
                "ssid='" + ssid + '\'' +
                ", encryptionType='" + encryptionType + '\'' +
                ", key='" + key + '\'' +
                ", authType='" + authType + '\'' +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                '}';
    }
}
