/*
 * Build switches; nLogKind is fixed once at class load, 0 when IS_COMMERCIAL is true and 1
 * otherwise.
 */
package jp.co.norvemex.wispr.froyo;

public class BuildType {
	static public boolean IS_COMMERCIAL = true;					// commercial?
	static public boolean IS_TESTSERVER = false;				// testserver?

	static public int nLogKind = IS_COMMERCIAL ? 0 : 1;

}
