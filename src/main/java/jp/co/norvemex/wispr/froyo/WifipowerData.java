/*
 * Holds one day's label, a count and 24 state strings, which callers read and write by index.
 */
package jp.co.norvemex.wispr.froyo;

public class WifipowerData {
	private String m_Day;
	private int m_PowerChangeCount;
	private String[] m_WifiState;

	public WifipowerData() {
		m_Day = null;
		m_PowerChangeCount = 0;
		// Valid indexes are 0 to 23; any other index makes setWifiState or getWifiState throw
		// ArrayIndexOutOfBoundsException, and unset slots return null.
		m_WifiState = new String[24];
	}

	public void setDay(String day) {
		m_Day = day;
	}

	public String getDay() {
		return m_Day;
	}

	public void setPowerChangeCount(int counter) {
		m_PowerChangeCount = counter;
	}

	public int getPowerChangeCount() {
		return m_PowerChangeCount;
	}

	public void setWifiState(String state, int index) {
		m_WifiState[index] = state;
	}

	public String getWifiState(int index) {
		return m_WifiState[index];
	}

}
