/*
 * Downloads a URL fully into memory with fetch, then hands the bytes either to a DOM parser for
 * the root element or to an Android XmlPullParser. Connect and read timeouts come from integer
 * resources. An unreachable server, a status other than 200 or an IOException during download all
 * end as null. loadDocument also maps parse errors to null, while loadPullParser leaves parse
 * errors to the caller, who hits them when reading from the parser.
 */
package loader;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import jp.co.torvavel.hanshinvdaily.R;

/**
 * サーバーのXMLファイルを取得する
 */
public final class XmlLoader {

    /**
     * 指定URLの内容を取得する(取得できない場合はnull)
     */
    private static byte[] fetch(Context context, String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Timeout values are read from resources on each call and are passed to
            // HttpURLConnection as milliseconds.
            con.setConnectTimeout(context.getResources().getInteger(R.integer.http_timeout));
            con.setReadTimeout(context.getResources().getInteger(R.integer.socket_timeout));
            // For any status other than 200, the method returns without reading the body.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read returns -1 only at the end of the stream, so the loop copies every chunk of up
            // to 1024 bytes until then.
            for (int size; (size = in.read(buf)) >= 0; ) {
                data.write(buf, 0, size);
            }
            in.close();
            return data.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // disconnect runs on every path, including the early returns and the IOException path.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * XMLのドキュメント要素を取得する(取得・解析できない場合はnull)
     */
    public static Element loadDocument(Context context, String url) {
        byte[] bytes = fetch(context, url);
        if (bytes == null) {
            return null;
        }
        try {
            // The whole body is already buffered, so parsing needs no open connection. Any parser
            // or I/O exception is turned into null.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(bytes)).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ページを読むXmlPullParserを取得する(取得できない場合はnull)
     */
    public static XmlPullParser loadPullParser(Context context, String url) throws XmlPullParserException, IOException {
        byte[] bytes = fetch(context, url);
        if (bytes == null) {
            return null;
        }
        XmlPullParser parser = Xml.newPullParser();
        // The bytes are decoded with the given UTF-8 encoding. Reading from the returned parser
        // may still throw XmlPullParserException on malformed input.
        parser.setInput(new ByteArrayInputStream(bytes), "UTF-8");
        return parser;
    }
}
