/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding. The constructor turns the key and
 * IV bytes into specs and initialises one Cipher for decryption only, logging setup exceptions
 * instead of throwing them. decrypto Base64-decodes its argument, runs doFinal on that cipher and
 * returns the plaintext as a String, or null when padding or block-size checks fail.
 */
package jp.co.norvemex.wispr.froyo;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * AES (Advanced Encryption Standard)バイナリ暗号用クラス
 */
public class WISPrCrypto {

	private static final String TAG					= "==WISPrCrypto==";
	private static final String ALGORITHM_AES		= "AES";
	private static final String MODE_CBC			= "CBC";
	/**
	 * Joined as "AES/CBC/PKCS5Padding"; AES needs a 16, 24 or 32-byte key and a 16-byte IV,
	 * otherwise init throws and the error is logged.
	 */
	private static final String PADDING_PKCS		= "PKCS5Padding";
	
	// 暗号文復号・復号化するインスタンス
	private Cipher decrypter;
	
	
	/**
	 * 暗号処理に利用する秘密鍵・初期ベクタをセットし、
	 * 暗号クラスの構築をを行うコンストラクタ。 
	 * 
	 * @param key	暗号・復号化に使用する秘密鍵
	 * @param iv	暗号・復号化処理に使う初期ベクタ
	 */
	public WISPrCrypto(byte[] key, byte[] iv) {
		WISPrLog.inPub(TAG, "WISPrCrypto");
		IvParameterSpec ivParameterSpec;
		SecretKeySpec secretKeySpec;
		
		// 指定されたByte列を暗号処理用の初期ベクタに変換
		ivParameterSpec = new IvParameterSpec(iv);
		
		// 指定されたByte列を秘密鍵として変換する
		secretKeySpec	=	new SecretKeySpec(key, ALGORITHM_AES);
		
		try {
			// 暗号・復号クラスを取得
			decrypter = Cipher.getInstance(ALGORITHM_AES + "/" + MODE_CBC + "/" + PADDING_PKCS);
			// 初期化Cipherインスタンスを初期化する
			decrypter.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
		} catch (NoSuchAlgorithmException e) {
			WISPrLog.e(TAG, e.toString());
		} catch (NoSuchPaddingException e) {
			WISPrLog.e(TAG, e.toString());
		} catch (InvalidAlgorithmParameterException e) {
			WISPrLog.e(TAG, e.toString());
		} catch (InvalidKeyException e) {
			WISPrLog.e(TAG, e.toString());
		}
		WISPrLog.outPub(TAG, "WISPrCrypto");
	}

	/**
	 * Base64形式でエンコードされているキーから暗号を復号するメソッド
	 * 
	 * @param baseCipher	復号化を行う暗号文
	 * @return 暗号文を復号したキー。復号に失敗したらnull
	 */
	public String decrypto(String baseCipher) {
		WISPrLog.inPub(TAG, "decrypto");
		byte []cipherText = null;
		byte[] binRet 				 = null;
		String key = null;
		
		try {
			
			// 暗号文を復号してバイナリを復号化
			cipherText = Base64.decode(baseCipher, Base64.DEFAULT);
			// doFinal returns the cipher to its initialised state, so the same instance decrypts
			// again on the next call with the same key and IV.
			binRet 				 = decrypter.doFinal(cipherText);
		}catch (BadPaddingException e) {
			WISPrLog.e(TAG, e.toString());
		}catch (IllegalBlockSizeException e) {
			WISPrLog.e(TAG, e.toString());
		}
		
		WISPrLog.outPub(TAG, "decrypto");
		// binRet stays null when a padding or block-size error was caught above.
		if (binRet == null) {
			return null;
		}
		// Bytes become text with the platform default charset.
		key = new String(binRet);
		return key;
	}
	
	
}
