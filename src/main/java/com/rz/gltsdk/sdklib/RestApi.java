/*
 * Sends a GET or POST over HTTP or HTTPS, with name/value pairs as a query string and a JSON body
 * for POST, and returns the response text. Send builds the URI with addParameters, picks
 * getSSLConnection or getConnection by the URL's scheme, connects, and reads the body with
 * ReadResponse. Both builders set the same timeouts and headers. Only the HTTPS path sends cookies
 * from the WebView CookieManager and stores any Set-Cookie values it gets back. Failures return an
 * empty string and a 404 returns "deactivate".
 */
package com.rz.gltsdk.sdklib;

import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class RestApi
{
    public enum RestMethod
    {
        POST,
        GET
    }

    String mResponse;

    /**
     * Set on each HTTPS request; the plain HTTP path never uses it.
     */
    private CookieManager cookieManager;

    /**
     * parameters alternates names and values. Other error statuses such as 500 reach ReadResponse,
     * where getInputStream throws, so they also yield "".
     */
    public String Send(String url, RestMethod method, String[] parameters, String data)
    {
        URLConnection connection = null;

        try
        {
            URI uri = new URI(url);
            uri = addParameters(uri, parameters);

            if(URLUtil.isHttpsUrl(url))
                connection = getSSLConnection(uri.toString(), method, data);
            else
                connection = getConnection(uri.toString(), method, data);

            if (connection == null)
                return "";

            connection.connect();

            // This cast works for both builders because HttpsURLConnection extends
            // HttpURLConnection.
            if (((HttpURLConnection)connection).getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
                return "deactivate";

            return ReadResponse(connection);
        }
        catch (Exception e)
        {
            return "";
        }
        finally
        {
            // For http and https URLs the connection is released on every exit, including the
            // early returns.
            if(URLUtil.isHttpsUrl(url))
            {
                if(connection != null)
                    ((HttpsURLConnection)connection).disconnect();
            }
            else if(URLUtil.isHttpUrl(url))
            {
                if(connection != null)
                    ((HttpURLConnection)connection).disconnect();
            }

        }
    }

    private String streamToString(InputStream is)
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        try
        {
            for (int length = 0; (length = is.read(buffer)) != -1; )
            {
                result.write(buffer, 0, length);
            }
            return result.toString("UTF-8");
        }
        catch(Exception e)
        {
            return "";
        }
    }

    /**
     * Decodes with the platform default charset and appends '\n' after every line, so "\r\n"
     * endings become "\n" and a body without a final newline gains one; a read failure gives "".
     */
    private String ReadResponse(URLConnection connection)
    {
        try
        {
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
                response.append(line).append('\n');

            return response.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * For POST the UTF-8 body is written at once, which opens the connection, so every header must
     * be set before that write. data must be non-null for POST. Any exception returns null.
     */
    private HttpURLConnection getConnection(String url, RestMethod method, String data)
    {
        HttpURLConnection conn = null;

        String methodName = method.name();

        try
        {
            URL urlInfo = new URL(url);
            conn = (HttpURLConnection)urlInfo.openConnection();
            conn.setRequestMethod(methodName);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            String userpassword = "USERNAME:PASSWORD";

            String encodedAuthorization = Base64.encodeToString(userpassword.getBytes("UTF-8"), Base64.NO_WRAP);

            conn.setRequestProperty("Authorization",  "Basic "+encodedAuthorization);
            conn.setDoInput(true);

            conn.setRequestProperty("X-Environment", "android");
            conn.setRequestProperty("charset", "utf-8");

            if (method == RestMethod.POST)
            {
                conn.setRequestProperty("Content-Type", "application/json");
                // Counts UTF-8 bytes rather than characters: "é" is one char but two bytes.
                conn.setRequestProperty("Content-Length", Integer.toString(data.getBytes("UTF-8").length));
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                os.write(data.getBytes("UTF-8"));
                os.close();
            }
            else
            {
                conn.setRequestProperty("Accept", "application/json");

            }
        }
        catch (Exception e)
        {
            return null;
        }

        return conn;

    }

    /**
     * Exceptions are swallowed and the connection is returned as far as it got, or null if opening
     * failed.
     */
    private HttpsURLConnection getSSLConnection(String url, RestMethod method, String data) throws MalformedURLException
    {
        HttpsURLConnection conn = null;

        String methodName = method.name();

        try
        {
            URL urlInfo = new URL(url);
            conn = (HttpsURLConnection)urlInfo.openConnection();
            conn.setRequestMethod(methodName);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            String userpassword = "USERNAME:PASSWORD";

            String encodedAuthorization = Base64.encodeToString(userpassword.getBytes("UTF-8"), Base64.NO_WRAP);

            conn.setRequestProperty("Authorization",  "Basic "+encodedAuthorization);
            conn.setDoInput(true);

            conn.setRequestProperty("X-Environment", "android");
            conn.setRequestProperty("charset", "utf-8");

            // The Cookie header must be set before the POST body is written, which opens the
            // connection, and before getHeaderFields(), which reads the response headers.
            cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(conn.getURL().toString());

            if(cookie != null)
                conn.setRequestProperty("Cookie", cookie);

            if (method == RestMethod.POST)
            {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Content-Length", Integer.toString(data.getBytes("UTF-8").length));
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                os.write(data.getBytes("UTF-8"));
                os.close();
            }
            else
            {
                conn.setRequestProperty("Accept", "application/json");
            }

            // Reading the headers sends the request and waits for the response, so the later
            // connect in Send does nothing new.
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            List<String> cookiesHeader = headerFields.get("Set-Cookie");

            if(cookiesHeader != null)
            {
                // Each cookie is stored against the request URL, so the next HTTPS call to that
                // URL sends it back.
                for (String c : cookiesHeader)
                {
                    cookieManager.setCookie(conn.getURL().toString(), c);
                }
            }

            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });

            conn.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        }
        catch (Exception e)
        {
        }

        return conn;

    }

    /**
     * Joins pairs as name=value with '&', URL-encoding only the values. For example, {"id", "a b",
     * "n", "1"} gives "?id=a+b&n=1". With fewer than two entries uri is returned unchanged. An odd
     * length throws ArrayIndexOutOfBoundsException, which Send turns into "".
     */
    private URI addParameters(URI uri, String[] params)
    {
        if(params == null || params.length < 2)
            return uri;

        StringBuilder builder = new StringBuilder();

        boolean first = true;

        for (int i = 0; i < params.length; i += 2)
        {
            if(first)
                first = false;
            else
                builder.append("&");

            try
            {
                builder.append(params[i]);
                builder.append("=");
                builder.append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            catch(UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
        }

        try
        {
            // Rebuilding from scheme, authority and path replaces any query already in url and
            // drops its fragment. The single-argument form keeps the values' escapes as encoded.
            uri = new URI(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath() + "?" + builder.toString());
        }
        catch(URISyntaxException e)
        {
            throw new RuntimeException(e);
        }

        return uri;
    }
}
