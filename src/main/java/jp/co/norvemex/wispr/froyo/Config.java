package jp.co.norvemex.wispr.froyo;

/**
 * 管理用データ設定<br>
 *
 * 管理用データを設定する<br>
 */
public class Config {

	/** 設定取得用URL */
	public static final String CONFIG_URL = "https://sc.apdata.example/conf_nora.json";

	/** Upload用URL */
	public static final String UPLOAD_URL = "https://sc.apdata.example/nora?type=regist";

	/** Delete用URL */
	public static final String DELETE_URL = "https://sc.apdata.example/nora?type=delete";
}
