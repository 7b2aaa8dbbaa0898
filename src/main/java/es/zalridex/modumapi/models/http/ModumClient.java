/*
 * Sends GET and POST requests through Apache HttpClient to a list of base endpoints and returns
 * the first response obtained. Each public method picks one of four private senders, which share
 * one loop: ask `getEndPoint` for a target, build a new client with `connection_timeout`, and move
 * to the next attempt only when an exception is thrown. Under the balance policy, targets are
 * drawn at random and marked in the static `chosenEndpoins` flags, which every caller shares; the
 * flags are cleared after a success or once all are taken. Failures are logged to Crashlytics,
 * connect timeouts also set `Request.lastErrorCode` and `lastErrorMsg`, and null comes back when
 * every attempt fails.
 */
package es.zalridex.modumapi.models.http;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.oblelia.app.jokesphone.huawei.utils.Ascii85OutputStream.ModelConstants;

import es.zalridex.modumapi.models.crypt.Base64Coder;

import java.io.IOException;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Class that represents an HTTP client.
 *
 */
public class ModumClient {

    private static final String TAG = ModumClient.class.getCanonicalName();
    private static final String NO_RESPONSE_FROM_SERVER_MSG = "No response from server";

    /**
     * Base URLs prefixed to every request path; the single entry comes from the
     * `jokesphone.backend` system property or its default.
     */
    public static String[] endpoints = {
            System.getProperty("jokesphone.backend", "https://master.api.example")
    };

    /**
     * One "already tried" flag per endpoint, used only by the balance policy.
     */
    private static final boolean[] chosenEndpoins = new boolean[endpoints.length];

    /**
     * Milliseconds, applied to both connecting and waiting for data; changes affect only requests
     * started afterwards.
     */
    private static int connection_timeout = 10000;

    // 0: master/slave policy, 1: balance policy
    private static int policy = ModelConstants.MASTER_SLAVE_POLICY;

    /**
     * The method match is exact and case-sensitive; any other value sends nothing and returns
     * null.
     */
    public static HttpResponse executeRequest(String method, String uri, AbstractHttpEntity entity) {
        HttpResponse response = null;

        if(method.equals("POST")) {
           response = executePostRequest(uri, entity);
        } else if(method.equals("GET")) {
           response = executeGetRequest(uri);
        }

        return response;
    }

    /**
     * Only POST differs from `executeRequest`; GET is sent plain.
     */
    public static HttpResponse executeRequestCrypt(String method, String uri, AbstractHttpEntity entity) {
        HttpResponse response = null;

        if(method.equals("POST")) {
            response = executePostRequestCrypt(uri, entity);
        } else if(method.equals("GET")) {
            response = executeGetRequest(uri);
        }

        return response;
    }

    /**
     * Only POST carries the Authorization header; GET goes out without it.
     */
    public static HttpResponse executeRequestWithAuth(String method, String uri, AbstractHttpEntity entity) {
        HttpResponse response = null;

        if(method.equals("POST")) {
            response = executePostRequestWithAuth(uri, entity);
        } else if(method.equals("GET")) {
            response = executeGetRequest(uri);
        }

        return response;
    }

    private static HttpResponse executePostRequest(String uri, AbstractHttpEntity entity) {
        HttpResponse response = null;

        // The loop allows one attempt per endpoint; which endpoint each attempt hits depends on
        // `policy`.
        for (int i=0; i<endpoints.length; i++) {
            try {
                final String endpoint = getEndPoint(i);
                HttpPost request = new HttpPost(endpoint + uri);

                if (entity != null) {
                    request.setEntity(entity);
                }

                // timeout in milliseconds until a connection is established
                final HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, connection_timeout);
                // timeout in milliseconds which is the timeout for waiting for data
                HttpConnectionParams.setSoTimeout(params, connection_timeout);

                final HttpClient client = new DefaultHttpClient(params);

                // Any HTTP status, including error codes, counts as success and ends the loop;
                // only exceptions lead to the next endpoint.
                response = client.execute(request);

                // Clearing the flags lets the next balanced request choose from every endpoint
                // again.
                if (policy == ModelConstants.BALANCE_POLICY) {
                    unChooseEndPoints();
                }

                return response;
            }
            catch (ConnectTimeoutException e) {
                Request.lastErrorCode = "NO_RESPONSE_FROM_SERVER";
                Request.lastErrorMsg = NO_RESPONSE_FROM_SERVER_MSG;

                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
            catch (ClientProtocolException e) {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
            catch (IOException e) {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
        }

        // Still null here only when every attempt threw.
        return response;
    }

    private static HttpResponse executePostRequestCrypt(String uri, AbstractHttpEntity entity) {
        HttpResponse response = null;

        for (int i=0; i<endpoints.length; i++) {
            try {
                final String endpoint = getEndPoint(i);
                HttpPost request = new HttpPost(endpoint + uri);

                if (entity != null) {
                    request.setEntity(entity);
                }

                // Marks the body with a custom media type, and the universe header identifies the
                // caller.
                request.setHeader("Content-Type", "application/ubk-raus");
                request.addHeader("x-ubk-uv", ModelConstants.UV);

                // timeout in milliseconds until a connection is established
                final HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, connection_timeout);
                // timeout in milliseconds which is the timeout for waiting for data
                HttpConnectionParams.setSoTimeout(params, connection_timeout);

                final HttpClient client = new DefaultHttpClient(params);

                // Registers https on port 443 with the default SSL socket factory for this client
                // only.
                client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                response = client.execute(request);

                if (policy == ModelConstants.BALANCE_POLICY) {
                    unChooseEndPoints();
                }

                return response;
            }
            catch (ConnectTimeoutException e) {
                Request.lastErrorCode = "NO_RESPONSE_FROM_SERVER";
                Request.lastErrorMsg = NO_RESPONSE_FROM_SERVER_MSG;

                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
            catch (ClientProtocolException e) {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
            catch (IOException e) {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
        }

        return response;
    }

    private static HttpResponse executePostRequestWithAuth(String uri, AbstractHttpEntity entity) {
        HttpResponse response = null;

        for (int i=0; i<endpoints.length; i++) {
            try {
                final String endpoint = getEndPoint(i);
                HttpPost request = new HttpPost(endpoint + uri);

                // The fixed credentials are Base64-encoded into a Basic Authorization header on
                // every attempt.
                String credentials = "USERNAME:PASSWORD";

                request.setHeader("Authorization", "Basic " + Base64Coder.encodeString(credentials));

                if (entity != null) {
                    request.setEntity(entity);
                }

                // timeout in milliseconds until a connection is established
                final HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, connection_timeout);
                // timeout in milliseconds which is the timeout for waiting for data
                HttpConnectionParams.setSoTimeout(params, connection_timeout);

                final HttpClient client = new DefaultHttpClient(params);

                response = client.execute(request);

                if (policy == ModelConstants.BALANCE_POLICY) {
                    unChooseEndPoints();
                }

                return response;
            }
            catch (ConnectTimeoutException e) {
                Request.lastErrorCode = "NO_RESPONSE_FROM_SERVER";
                Request.lastErrorMsg = NO_RESPONSE_FROM_SERVER_MSG;

                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
            catch (ClientProtocolException e) {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
            catch (IOException e) {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
        }

        return response;
    }

    /**
     * Sends no body and no extra headers; all three dispatchers route GET here.
     */
    private static HttpResponse executeGetRequest(String uri) {
        HttpResponse response = null;

        for (int i=0; i<endpoints.length; i++) {
            try {
                final String endpoint = getEndPoint(i);
                HttpGet request = new HttpGet(endpoint + uri);

                // timeout in milliseconds until a connection is established
                final HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, connection_timeout);
                // timeout in milliseconds which is the timeout for waiting for data
                HttpConnectionParams.setSoTimeout(params, connection_timeout);

                final HttpClient client = new DefaultHttpClient(params);

                response = client.execute(request);

                if (policy == ModelConstants.BALANCE_POLICY) {
                    unChooseEndPoints();
                }

                return response;
            }
            catch (ConnectTimeoutException e) {
                Request.lastErrorCode = "NO_RESPONSE_FROM_SERVER";
                Request.lastErrorMsg = NO_RESPONSE_FROM_SERVER_MSG;

                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
            catch (ClientProtocolException e) {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
            catch (IOException e) {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
            }
        }

        return response;
    }

    /**
     * Master/slave returns `endpoints[i]`, so attempts walk the list in order. Balance picks a
     * random unflagged index and flags it; with three endpoints, attempts might hit 2, then 0,
     * then 1. Once all are flagged, `allEndPointsChosen` clears them and this call falls back to
     * `endpoints[0]`.
     */
    private static String getEndPoint(int i) {
        if (policy == ModelConstants.MASTER_SLAVE_POLICY && i < endpoints.length)
            return endpoints[i];

        if (policy == ModelConstants.BALANCE_POLICY) {

            if (!allEndPointsChosen()) {
                int ep_idx;
                // This ends because `allEndPointsChosen` just confirmed at least one flag is
                // false.
                do {
                    ep_idx = new Random().nextInt(chosenEndpoins.length);
                } while (chosenEndpoins[ep_idx]);

                chosenEndpoins[ep_idx] = true;
                return endpoints[ep_idx];
            }
        }

        return endpoints[0];
    }

    /**
     * Besides reporting, it clears every flag when all are set, so the next balanced pick starts
     * fresh.
     */
    private static boolean allEndPointsChosen() {
        for (int i=0; i<chosenEndpoins.length; i++) {
            if (!chosenEndpoins[i])
                return false;
        }

        unChooseEndPoints();
        return true;
    }

    private static void unChooseEndPoints() {
        for (int i=0; i<chosenEndpoins.length; i++) {
            chosenEndpoins[i] = false;
        }
    }

    public static void setConnectionTimeout(int timeout) {
        connection_timeout = timeout;
    }

    /**
     * Switching policy leaves any balance flags as they are.
     */
    public static void setMasterSlavePolicy() {
        policy = ModelConstants.MASTER_SLAVE_POLICY;
    }

    public static void setBalancePolicy() {
        policy = ModelConstants.BALANCE_POLICY;
    }

}
