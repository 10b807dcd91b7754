/*
 * Fetches two files over HTTP POST, an RSA private key in PKCS#8 form and an RSA-encrypted key,
 * trying the main domain and then the sub domain for each. It returns the decrypted key as a
 * string. getDecodeKey drives the flow through downloadContentInByte and decryptRsa. Failures come
 * back as the strings "-15", "-14" or "-16" in place of a key, so callers must tell these apart
 * from a real result. The file names are static fields shared by all instances and are reset at
 * the start of each call.
 */
package jp.co.torvavel.hanshinvdaily;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 暗号化キーの取得・復号を担うクラス。
 */
public final class RsaKeyFetcher {

    /** 暗号化キーの取得・復号処理で使用するServerからのファイル名(RSA秘密鍵のファイル名)。 */
    public static String pkeyName  = "k1.html";

    /** 暗号化キーの取得・復号処理で使用するServerからのファイル名(暗号された暗号化キーのファイル名)。 */
    public static String ekeyName  = "k2.html";


    /**
     * リソース文字列の取得に使用するコンテキスト
     */
    public Context context = null;


    /**
     * Constructor
     *
     * RsaKeyFetcherクラスのインスタンスを構築します。
     *
     * @param context リソース文字列の取得に使用するコンテキスト
     */
    public RsaKeyFetcher(HvdActivity context) {
        this.context = context;
    }

    /**
     * 暗号化キーを取得・復号
     *
     * 暗号化キーを取得・復号し、返却します。
     *
     * @return 復号した暗号化キー error時error code
     */
    public final String getDecodeKey() {
        // Both shared names are reset on every call, so a value assigned to them elsewhere lasts
        // only until the next getDecodeKey.
        pkeyName = "k1.html";
        ekeyName = "k2.html";

        byte[] pKeyByte = null;
        byte[] eKeyByte = null;
        String decKey = null;

        // Mainドメインから秘密鍵ファイルのコンテンツを取得
        pKeyByte = downloadContentInByte( context.getResources().getString(R.string.default_domain) + "/m/" + pkeyName );
        //Mainドメインに接続出来ないとき
        if( pKeyByte == null ) {
            //Subドメインから取得
            pKeyByte =  downloadContentInByte( context.getResources().getString(R.string.sub_domain) + "/m/" + pkeyName );
            //エラーコードを返却
            if( pKeyByte == null ) {
                // -15: the private key file came from neither domain, and the encrypted key is not
                // requested.
                decKey = "-15";
                return decKey;
            }
        }
        // Mainドメインから暗号化キーファイルのコンテンツを取得
        eKeyByte = downloadContentInByte( context.getResources().getString(R.string.default_domain) + "/m/" + ekeyName );
        //Mainドメインに接続出来ないとき
        if( eKeyByte == null ) {
            // The sub domain is tried once, and only after the main domain gives null.
            eKeyByte = downloadContentInByte( context.getResources().getString(R.string.sub_domain) + "/m/" + ekeyName );
            //エラーコードを返却
            if( eKeyByte == null ) {
                // -14: the encrypted key file came from neither domain.
                decKey = "-14";
                return decKey;
            }
        }
        //復号
        decKey = decryptRsa(eKeyByte, pKeyByte);
        //復号失敗したとき
        if( decKey == null ) {
            // -16: both files arrived but decryption failed.
            decKey = "-16";
        }
        return decKey;
    }
    /**
     * 返却されたバイトデータからRSA秘密鍵を使い変換
     *
     * @return RSA秘密鍵復号して変換した文字列
     */
    public static String decryptRsa(byte[] akeyByte, byte[] keyByte)
        {
            String aKey;
            try {
                // The key bytes must be a PKCS#8 RSA private key, and RSA/ECB/PKCS1Padding
                // decrypts a single block, so the encrypted bytes must fit within one RSA block.
                KeyFactory kf = KeyFactory.getInstance("RSA");

                PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(keyByte); //RSAの秘密鍵をload
                PrivateKey decoderKey = kf.generatePrivate(ks);

                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, decoderKey);
                byte[] plain = cipher.doFinal(akeyByte);

                // new String uses the platform default charset, which is UTF-8 on Android.
                aKey = new String(plain);
            } catch (Exception e) {
                // Any failure, such as bad key encoding, a wrong key, a padding error or oversize
                // input, yields null, which getDecodeKey reports as -16.
                return null;
            }
            return aKey;
        }

    /**
    * 指定アドレスへPOSTし、レスポンスのバイトデータを取得する
    * @param addr 接続先のアドレス
    * @return 取得したバイトデータ 失敗時null
    */
    public final byte[] downloadContentInByte (String addr)
    {
        // bytes stays null unless the status is 200 and the body is read without an exception.
        byte[] bytes = null;
        try
        {
            // URL
            URL url = new URL(addr);

            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            // POST is used with output enabled, but no body is written; redirects are not
            // followed, so a 3xx answer is a non-200 status and gives a null result.
            urlConn.setRequestMethod("POST");
            urlConn.setDoOutput(true);
            urlConn.setInstanceFollowRedirects(false);

            // Both timeouts come from integer resources and are passed to the connection as
            // milliseconds.
            int client_timeout = context.getResources().getInteger(R.integer.http_timeout);
            int socket_timeout = context.getResources().getInteger(R.integer.socket_timeout);

            urlConn.setConnectTimeout(client_timeout);
            urlConn.setReadTimeout(socket_timeout);

            // 通信
            urlConn.connect();

            // If getInputStream throws, the error stream is read instead; if that is null, the
            // BufferedInputStream read throws and the inner catch turns it into a null result.
            InputStream in = null;
            try
            {
                in = urlConn.getInputStream();
            }
            catch (IOException e)
            {
                // エラー時はエラーストリームから読み込む
                in = urlConn.getErrorStream();
            }
            finally
            {
                try
                {
                    // The status is read after the stream is obtained, and the whole body is
                    // drained into baos even when the status is not 200.
                    int status = urlConn.getResponseCode();
                    urlConn.getResponseMessage();
                    urlConn.getHeaderFields();

                    BufferedInputStream in_byte = new BufferedInputStream(in);        //レスポンスコンテンツ読み込み

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // The body is copied in 1024-byte chunks until read returns -1.
                    byte[] b = new byte[1024];
                    int len = 0;

                    /** Read / Write */
                    while( (len = in_byte.read(b)) >= 0 )
                    {
                        baos.write( b, 0, len );
                    }

                    // An error status gives null, so the caller tries the sub domain
                    if (status == HttpURLConnection.HTTP_OK) {
                        bytes = baos.toByteArray();
                    }

                    /** Dispose */
                    in_byte.close();
                    baos.close();
                    urlConn.disconnect();
                } catch(Exception ex) {
                      // A read failure disconnects and logs, leaving bytes null.
                      urlConn.disconnect();
                      Log.e("Encryption", ex.toString());
                }
            }
            // This return runs after the finally block, so it hands back whatever bytes holds once
            // the read is done.
            return bytes;                //byte返す

        } catch (Exception e) {
            // Failures before the read, such as a malformed address or a failed connect, are
            // logged and return null.
            Log.e("Encryption", e.toString());
            return null;
        }
    }
}
