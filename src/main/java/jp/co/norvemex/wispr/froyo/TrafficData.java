/*
 * Holds a time string and two snapshots of traffic counters, one at the start and one at the end.
 * Each snapshot is split into cellular and Wi-Fi and into upload and download, giving eight
 * numbers in all. Every value is set and read through its own setter and getter; nothing is
 * validated or derived. Unset counters read as zero, and the time reads as null.
 */
package jp.co.norvemex.wispr.froyo;

public class TrafficData {
	/**
	 * Null until setTime is called; the class never parses or formats this string.
	 */
	private String m_Time = null;
	private long m_EndCellDLTraffic = 0;
	private long m_EndCellULTraffic = 0;
	private long m_EndWiFiDLTraffic = 0;
	private long m_EndWiFiULTraffic = 0;
	private long m_StartCellDLTraffic = 0;
	private long m_StartCellULTraffic = 0;
	private long m_StartWiFiDLTraffic = 0;
	private long m_StartWiFiULTraffic = 0;

	public void setTime(String str) {
		m_Time = str;
	}

	public String getTime() {
		return m_Time;
	}

	public void setStartWiFiULTraffic(long num) {
		m_StartWiFiULTraffic = num;
	}

	public long getStartWiFiULTraffic() {
		return m_StartWiFiULTraffic;
	}

	public void setStartWiFiDLTraffic(long num) {
		m_StartWiFiDLTraffic = num;
	}

	public long getStartWiFiDLTraffic() {
		return m_StartWiFiDLTraffic;
	}

	public void setStartCellULTraffic(long num) {
		m_StartCellULTraffic = num;
	}

	public long getStartCellULTraffic() {
		return m_StartCellULTraffic;
	}

	public void setStartCellDLTraffic(long num) {
		m_StartCellDLTraffic = num;
	}

	public long getStartCellDLTraffic() {
		return m_StartCellDLTraffic;
	}

	public void setEndWiFiULTraffic(long num) {
		m_EndWiFiULTraffic = num;
	}

	public long getEndWiFiULTraffic() {
		return m_EndWiFiULTraffic;
	}

	public void setEndWiFiDLTraffic(long num) {
		m_EndWiFiDLTraffic = num;
	}

	public long getEndWiFiDLTraffic() {
		return m_EndWiFiDLTraffic;
	}

	public void setEndCellULTraffic(long num) {
		m_EndCellULTraffic = num;
	}

	public long getEndCellULTraffic() {
		return m_EndCellULTraffic;
	}

	public void setEndCellDLTraffic(long num) {
		m_EndCellDLTraffic = num;
	}

	public long getEndCellDLTraffic() {
		return m_EndCellDLTraffic;
	}
}
