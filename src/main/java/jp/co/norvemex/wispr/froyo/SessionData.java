/*
 * Holds the values recorded for one connection session: connect and disconnect date strings, ESS
 * and BSS ids, a generation string, an area code, a cell id, and upload and download traffic
 * counters taken at connect and at disconnect. Each field has a plain setter and getter with no
 * checks and no derived values.
 */
package jp.co.norvemex.wispr.froyo;

public class SessionData {
	private String m_BssId = null;
	private String m_ConDate = null;
	private String m_DisconDate = null;
	private String m_EssId = null;
	private String m_Generation = null;
	/**
	 * Traffic counters start at zero and are stored as given; the class keeps both the connect and
	 * disconnect readings but never computes the difference between them.
	 */
	private long m_ConDLtraffic = 0;
	private long m_ConULtraffic = 0;
	private long m_DisconDLtraffic = 0;
	private long m_DisconULtraffic = 0;
	private int m_AreaCode = 0;
	private int m_CellId = 0;

	public void setConDate(String str) {
		m_ConDate = str;
	}

	public String getConDate() { return m_ConDate; }

	public void setDisconDate(String str) {
		m_DisconDate = str;
	}

	public String getDisconDate() { return m_DisconDate; }

	public void setEssId(String str) {
		m_EssId = str;
	}

	public String getEssId() { return m_EssId; }

	public void setBssId(String str) {
		m_BssId = str;
	}

	public String getBssId() { return m_BssId; }

	public void setConULtraffic(long num) {
		m_ConULtraffic = num;
	}

	public long getConULtraffic() { return m_ConULtraffic; }

	public void setConDLtraffic(long num) {
		m_ConDLtraffic = num;
	}

	public long getConDLtraffic() { return m_ConDLtraffic; }

	public void setDisconULtraffic(long num) {
		m_DisconULtraffic = num;
	}

	public long getDisconULtraffic() { return m_DisconULtraffic; }

	public void setDisconDLtraffic(long num) {
		m_DisconDLtraffic = num;
	}

	public long getDisconDLtraffic() { return m_DisconDLtraffic; }

	public void setGeneration(String str) {
		m_Generation = str;
	}

	public String getGeneration() { return m_Generation; }

	public void setAreaCode(int areaCode) {
		m_AreaCode = areaCode;
	}

	public int getAreaCode() { return m_AreaCode; }

	public void setCellId(int cellId) {
		m_CellId = cellId;
	}

	public int getCellId() { return m_CellId; }
}
