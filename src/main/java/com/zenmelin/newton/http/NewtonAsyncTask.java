/*
 * Base class for signed JSON POST requests run off the main thread. doInBackground builds an https
 * URI on port 443 from the client endpoint and the subclass path, serializes the subclass JSON,
 * and adds an iPawn Authorization header. The signed string joins host:port plus path, the method
 * POST, the raw body and an empty parameter section with pipes, then is hashed twice with the
 * client's device secret. Subclasses supply only getUri and getJsonObjectFromMap; onPostExecute
 * logs the response body, and failures return null.
 */
package com.zenmelin.newton.http;

import android.os.AsyncTask;
import android.util.Log;

import com.zenmelin.newton.Client;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NewtonAsyncTask extends AsyncTask<Void, String, String> {

    private static final String TAG = "NewtonAsyncTask";

    /**
     * Supplies the endpoint host, the identifier and the device secret used for both the URL and
     * the signature.
     */
    protected final Client client;

    protected final HttpClient httpClient;

    // IPAWN
    public static final String URL_TO_SIGN_TEMPLATE = "%1$s:%2$d%3$s"; // <httpHost>:<httpPort><httpPath>
    /**
     * Example: for host h, path /v1/signup and body {"a":1}, the signed string is
     * h:443/v1/signup|POST|{"a":1}| with an empty final parameters field.
     */
    public static final String IPAWN_BODY_TO_SIGN_TEMPLATE = "%1$s|%2$s|%3$s|%4$s"; // <URL to sign>|<HTTP Method>|<Raw body>|<Client parameters>
    public static final String IPAWN_HEADER_TEMPLATE = "iPawn identifier=\"%1$s\", signature=\"%2$s\", version=\"%3$s\"";
    public static final String IPAWN_VERSION = "1.0";

    public static final String APPLICATION_JSON_HEADER = "application/json";

    /**
     * 
     * Constructor
     * 
     * @param httpClient
     *            The HTTP client
     * @param client
     *            This is the client model which encapsulates user's private data (i.e. deviceSecret)
     */
    public NewtonAsyncTask(HttpClient httpClient, Client client) {
        this.client = client;
        this.httpClient = httpClient;
    }

    /**
     * Shortcut to the other constructor. A default HttpClient is used.
     * 
     * @param client
     *            This is the client model which encapsulates user's private data (i.e. deviceSecret)
     */
    public NewtonAsyncTask(Client client) {
        this(new DefaultHttpClient(), client);
    }

    /**
     * Get full iPawn header to set the HTTP authorization request property
     * 
     * @param identifier
     * @param deviceSecret
     * @param bodyToSign
     * @return An iPawn header
     */
    public static String getIpawnHeader(String identifier, String deviceSecret, String bodyToSign) throws MalformedURLException {
        // Two hash rounds: the uppercased hex of MD5(bodyToSign + secret) is prefixed with the
        // secret and hashed again. The final signature stays lowercase, because getMD5 returns
        // lowercase hex.
        String intermediate = getMD5(bodyToSign + deviceSecret).toUpperCase();
        String signature = getMD5(deviceSecret + intermediate);

        return String.format(IPAWN_HEADER_TEMPLATE, identifier, signature, IPAWN_VERSION);
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as lowercase hex, or
     * an empty string if MD5 is unavailable.
     */
    public static String getMD5(String source) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException err) {
            err.printStackTrace();
            return "";
        }
        byte[] messageDigest = md.digest(source.getBytes());
        BigInteger number = new BigInteger(1, messageDigest);
        // BigInteger drops leading zeros, so a digest whose first byte is 0x0a yields only 31 hex
        // digits; the loop pads the text back to 32.
        String hashtext = number.toString(16);
        // Now we need to zero pad it if you actually want the full 32 chars.
        while (hashtext.length() < 32) {
            hashtext = "0" + hashtext;
        }

        return hashtext;
    }

    @Override
    protected String doInBackground(Void... params) {
        // getBodyToSign rebuilds the same URI, so the signed host, port and path match the request
        // target.
        URI url = buildUrl();
        HttpPost httppost = new HttpPost(url);

        try {

            JSONObject jsonObj = getJsonObjectFromMap();
            String body = getBody(jsonObj);

            Log.i(TAG, body);

            // Signing uses the same body string that becomes the entity, so any change to
            // serialization changes both together.
            String bodyToSign = getBodyToSign(body);
            httppost.setEntity(new StringEntity(body));
            httppost.setHeader("Content-Type", APPLICATION_JSON_HEADER);
            String authorizationHeader = getIpawnHeader(client.getIdentifier(), client.getDeviceSecret(), bodyToSign);
            httppost.setHeader("Authorization", authorizationHeader);
            // Returns the response body text; protocol, I/O and JSON errors are printed and fall
            // through to null.
            return httpClient.execute(httppost, new AllHttpResponseHandler());

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // This logging is the only default handling of the result, which is null when
        // doInBackground caught an exception.
        Log.i(TAG, "onPostExecute: " + getUri() + " - " + result);
    }

    /**
     * Builds the request payload; it is called on the background thread.
     */
    public abstract JSONObject getJsonObjectFromMap() throws JSONException;

    protected abstract String getUri();

    /**
     * The returned string is both sent and signed.
     */
    public String getBody(JSONObject jsonObj) {
        return jsonObj.toString();
    }

    /**
     * Get body to sign
     *
     * @return The body to sign
     */
    public String getBodyToSign(String bodyJson) throws MalformedURLException {
        URL url = buildUrl().toURL();
        // buildUrl passes an explicit 443, so getPort returns 443 rather than -1 and the signed
        // string always contains :443.
        String urlToSign = String.format(URL_TO_SIGN_TEMPLATE, url.getHost(), url.getPort(), url.getPath());
        String method = "POST";
        // Client parameters are left empty, which leaves a trailing pipe in the signed string.
        String parameters = "";
        return String.format(IPAWN_BODY_TO_SIGN_TEMPLATE, urlToSign, method, bodyJson, parameters);
    }

    private URI buildUrl() {
        URI uri = null;
        try {
            // The scheme and port are fixed, and the query and fragment are null. On a syntax
            // error the exception is printed and null is returned.
            uri = URIUtils.createURI("https", client.getEndpoint(), 443, getUri(), null, null);
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }
        return uri;
    }

}
