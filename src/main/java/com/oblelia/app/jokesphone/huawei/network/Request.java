/*
 * Sends a JSON body by POST to a backend path and turns the reply into a parsed JSON value or
 * null. The only method builds the URL from the system property jokesphone.backend, falling back
 * to a fixed host, and wraps the connection in Firebase Performance instrumentation while a trace
 * named after the path is open. A 200 reply is read line by line and parsed according to its first
 * character. Any other status, a body that is neither an object nor an array, or an I/O, protocol,
 * URL or JSON error is reported to analytics or Crashlytics and yields null.
 */
package com.oblelia.app.jokesphone.huawei.network;

import android.content.Context;
import android.util.Log;

import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    /**
     * Returns a JSONObject, a JSONArray or null, so callers must check for null and test the type
     * before casting. The call blocks on network I/O, and context is only passed on to the
     * analytics helper.
     */
    public static Object postRequestCrypt(String path, JSONObject values, Context context) {
        // PERF: Ponemos la traza
        Trace postTrace = FirebasePerformance.getInstance().newTrace(path);
        // The trace is named after the path and also tagged with it, so each endpoint gets its own
        // timing series.
        postTrace.putAttribute("path",path);
        postTrace.start();
        Object result;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(System.getProperty("jokesphone.backend", "https://master.jokesbackend.example") + path);
            // Instrumenting the connection lets Firebase Performance record the HTTP request as
            // well as the custom trace.
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            values.toString();
            // Construimos el objeto DataOutputStream para poder enviarle la string con el JSON
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            // Escribimos el JSON al DataOutputStream
            os.write(values.toString().getBytes());
            //Limpiamos
            os.flush();
            //Cerramos
            os.close();
            // getResponseCode waits for the reply, and only exactly 200 counts as success, so 201
            // or 204 go to the error branch.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder outString = new StringBuilder();

                // readLine drops line terminators, so lines are joined with nothing between them:
                // a body "{\"a\":\n1}" becomes "{\"a\":1}".
                while ((inputLine = in.readLine()) != null) {
                    outString.append(inputLine);
                }
                in.close();
                String responseData = outString.toString();
                // print result
                Log.d("UserDAO", "responseData: " + responseData);
                // The first character picks the parser: "{" gives a JSONObject and "[" a
                // JSONArray. A body such as "OK" falls to the else branch and yields null. A
                // malformed body that starts with "{" throws JSONException, which is caught below.
                if (responseData.startsWith("{") || responseData.startsWith("\n" + "\n" + "\n" + "\n" + "\n" + "\n" + "{")) {
                    result = new JSONObject(responseData);
                } else if (responseData.startsWith("[")) {
                    result = new JSONArray(responseData);
                } else {
                    try {
                        Utils.sendEventAnalyticsWithParams(context, "Error_PostRequest", new JSONObject().put("Error_Message", responseData).put("MKT_Contenido", path));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    FirebaseCrashlytics.getInstance()
                            .recordException(new Exception("Error_PostRequest: " + path + "-" + responseData));
                    result = null;
                }
            } else {
                // getErrorStream can be null when the server sent no body, hence the branch that
                // reports only the status code.
                InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    BufferedReader errIn = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder errOut = new StringBuilder();
                    String errLine;
                    while ((errLine = errIn.readLine()) != null) {
                        errOut.append(errLine);
                    }
                    errIn.close();

                    String errorBody = errOut.toString();
                    System.err.println("Error response: " + errorBody);
                    try {
                        Utils.sendEventAnalyticsWithParams(context, "Error_PostRequest", new JSONObject().put("Error_Message", errorBody).put("MKT_Contenido", path));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        postTrace.stop();
                    }
                    // Failures of the get_user path are still sent to analytics above but are kept
                    // out of Crashlytics.
                    if (!path.equals("/lua/jokesphone/user/get_user.lua")) {
                        FirebaseCrashlytics.getInstance()
                                .recordException(new Exception("Error_PostRequest: " + path + "-" + errorBody));

                    }

                } else {
                    System.err.println("Error response code: " + responseCode);
                    try {
                        Utils.sendEventAnalyticsWithParams(context, "Error_PostRequest", new JSONObject().put("Error_Message", responseCode).put("MKT_Contenido", path));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        postTrace.stop();
                    }
                    postTrace.stop();
                    if (!path.equals("/lua/jokesphone/user/get_user.lua")) {
                        FirebaseCrashlytics.getInstance()
                                .recordException(new Exception("Error_PostRequest: " + path + "-" + responseCode));
                    }
                }

                // Every non-200 status ends with null, whether or not an error body was read.
                result = null;
            }
        } catch (MalformedURLException ex) {
            // Each exception type gets its own prefix in Crashlytics so causes can be told apart,
            // and the method returns null instead of rethrowing.
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("Error_PostRequestMalformed: " + ex.getLocalizedMessage()));
            postTrace.stop();
            return null;
        } catch (ProtocolException ex) {
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("Error_PostRequestProtocol: " + ex.getLocalizedMessage()));
            postTrace.stop();

            return null;
        } catch (JSONException ex) {
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("Error_PostRequestJsonException: " + ex.getLocalizedMessage()));
            postTrace.stop();

            return null;
        } catch (IOException ex) {
            FirebaseCrashlytics.getInstance()
                    .recordException(new Exception("Error_PostRequestIOException: " + ex.getLocalizedMessage()));
            postTrace.stop();

            return null;
        } finally {
            // Every path, a failed write or read included, releases the connection and its stream.
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Only the 200 and non-200 branches reach this line, because each catch block stops the
        // trace itself and returns early.
        postTrace.stop();

        return result;
    }

}
