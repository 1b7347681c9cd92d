package com.evletix.http;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * One POST of an action to the market server; post() hands back the response body.
 * When the system property market.server holds a base URL (such as http://127.0.0.1:9073/),
 * it takes the place of the scheme, host and port of every request's URL.
 */
public class HttpRequest {
    public static final String SERVER_PROPERTY = "market.server";

    private final String url;
    private final HttpProtocol.ProtocolVersion version;
    /**
     * A value of zero, the default, lets the connect and read waits run without a limit.
     */
    private int connectTimeout;
    private int readTimeout;
    private String charset = HTTP.UTF_8;
    private boolean cacheEnabled = true;

    private HttpRequest(String url, HttpProtocol.ProtocolVersion version) {
        this.url = url;
        this.version = version;
    }

    public static HttpRequest create(String url, HttpProtocol.ProtocolVersion version) {
        return new HttpRequest(url, version);
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    /**
     * Posts the params with the action name and returns the body of a 2xx answer.
     * Any other answer, and any failure on the way, is an ApiException.
     */
    public String post(String action, JSONObject params) throws ApiException {
        // Each post makes its own client, and the finally block shuts its connections down on
        // success and on failure alike.
        DefaultHttpClient client = null;
        try {
            // The params are copied through their JSON text, so adding "action" leaves the
            // caller's object unchanged.
            JSONObject body = new JSONObject(params.toString());
            if (version == HttpProtocol.ProtocolVersion.VERSION_2) {
                body.put("action", action);
            }
            HttpPost request = new HttpPost(serverUrl(url));
            request.setEntity(new JsonEntity(body, charset));
            if (!cacheEnabled) {
                request.setHeader("Cache-Control", "no-cache");
            }
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
            client = new DefaultHttpClient(httpParams);
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // The body is read whatever the status. For a non-2xx answer it is dropped and only
            // the status goes into the exception.
            String text = EntityUtils.toString(response.getEntity(), charset);
            if (status < 200 || status > 299) {
                throw new ApiException(action + ": HTTP " + status);
            }
            return text;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, including a malformed URL in serverUrl, becomes an ApiException
            // that names the action.
            throw new ApiException(action + ": " + e, e);
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * The URL with the scheme, host and port of the market.server setting, when it is set.
     */
    static String serverUrl(String url) {
        // With no setting, or an empty one, the URL is used unchanged.
        String base = System.getProperty(SERVER_PROPERTY);
        if (base == null || base.length() == 0) {
            return url;
        }
        URI uri = URI.create(url);
        String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest += "?" + uri.getRawQuery();
        }
        // One trailing slash is cut from base and one leading slash is ensured on the rest, so the
        // join has exactly one slash. An empty path gives base plus "/".
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (rest.startsWith("/") ? rest : "/" + rest);
    }
}
