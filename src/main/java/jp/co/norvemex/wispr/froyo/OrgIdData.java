/*
 * Plain holder for a key string and its hash, with public mutable fields; toString prints both
 * quoted, for logging.
 */
package jp.co.norvemex.wispr.froyo;

/**
 * Org情報（キーとハッシュ）を保持するデータクラス
 */
public class OrgIdData {

    public String key;
    public String hash;

    /**
     * ログ出力用
     */
    @Override
    public String toString() {
        return "OrgIdData{" +
                "key='" + key + '\'' +
                ", hash='" + hash + '\'' +
                '}';
    }

}
