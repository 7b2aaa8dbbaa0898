package es.zalridex.modumapi.models.http;

import es.zalridex.modumapi.models.crypt.Generator;
import es.zalridex.modumapi.models.helpers.StreamsHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that send requests through ModumClient, turn the reply body into a JSONObject,
 * JSONArray, byte array or decrypted String, and report failures through the two static error
 * fields instead of throwing; every public method returns null when it fails.
 */
public class Request {
    private static final String TAG = Request.class.getCanonicalName();
    /**
     * Key read from a server JSON object for the error text; parseError and each parse method read
     * it from the same object.
     */
    private static final String ERROR_MSG_KEY = "et";
    /**
     * Key whose non-empty value marks a server JSON object as an error reply, as checked in
     * parseError.
     */
    private static final String ERROR_CODE_KEY = "ec";
    private static final String UNKNOWN_ERROR_MSG = "Unknown error";
    private static final String NO_INTERNET_ERROR_MSG = "No Internet connection";
    private static final String WRONG_PASS_MSG = "Wrong password";
    private static final String NO_USER_MSG = "User not found";
    /**
     * Shared result of the most recent request: each parse method resets it to NO_ERROR before
     * sending, so callers must read it right after a call and before starting another one.
     */
    public static String lastErrorCode = "NO_ERROR";
    /**
     * Null until the first request runs; each parse method then resets it to an empty string, so
     * after a successful call it holds "" rather than null.
     */
    public static String lastErrorMsg;


    /**
     * Standard post request
     *
     * @param relativePath property that contain relative path
     * @param params       parameters, probable in JSONFormat
     */
    public static Object postRequest(String relativePath, JSONObject params) {
        // Stays null and is returned only when building the entity or the request throws; a
        // successful parse returns from inside the try.
        Object jsonFactory = null;
        try {
            // Without a charset argument StringEntity encodes with the library's default charset;
            // the three-argument overload below lets the caller choose one.
            StringEntity stringEntity = new StringEntity(params
                    .toString());
            // The JSON content type goes on the entity itself, so it travels with the body to
            // ModumClient.
            stringEntity.setContentType(new BasicHeader(
                            HTTP.CONTENT_TYPE, "application/json"));

            // parseResponse sets the error fields itself, so a null result here may mean a server
            // error, a network error, or a body that was neither an object nor an array.
            return parseResponse("POST",
                    relativePath, stringEntity);
        } catch (Exception e) {
            // Reached when building the entity throws, for example when params is null; this
            // overwrites any error code set earlier in the call.
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        }
        return jsonFactory;
    }

    /**
     * Standard post request
     *
     * @param relativePath property that contain relative path
     * @param params       parameters, probable in JSONFormat
     */
    public static Object postRequest(String relativePath, JSONObject params, String charset) {
        Object jsonFactory = null;
        try {
            // An unknown charset name makes StringEntity throw, and that exception lands in the
            // catch below as E_UNKNOWN.
            StringEntity stringEntity = new StringEntity(params
                    .toString(), charset);
            stringEntity.setContentType(new BasicHeader(
                            HTTP.CONTENT_TYPE, "application/json"));

            return parseResponse("POST",
                    relativePath, stringEntity);
        } catch (Exception e) {
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        }
        return jsonFactory;
    }


    /**
     * Standard post request
     *
     * @param relativePath property that contain relative path
     * @param params       parameters, probable in JSONFormat
     */
    public static Object postRequestUsr(String relativePath, JSONObject params) {
        Object jsonFactory = null;
        try {
            StringEntity stringEntity = new StringEntity(params
                    .toString());
            stringEntity.setContentType(new BasicHeader(
                            HTTP.CONTENT_TYPE, "application/json"));

            // Same body as postRequest, but parseResponseUsr turns HTTP 404 and 403 into
            // user-not-found and wrong-password errors instead of reading the body.
            return parseResponseUsr("POST",
                    relativePath, stringEntity);
        } catch (Exception e) {
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        }
        return jsonFactory;
    }

    /**
     * Standard post request
     *
     * @param relativePath property that contain relative path
     * @param params       parameters, probable in JSONFormat
     */
    public static Object postRequestUsr(String relativePath, JSONObject params, String charset) {
        Object jsonFactory = null;
        try {
            StringEntity stringEntity = new StringEntity(params
                    .toString(), charset);
            stringEntity.setContentType(new BasicHeader(
                            HTTP.CONTENT_TYPE, "application/json"));

            // Charset overload of postRequestUsr; only the encoding of the JSON text differs.
            return parseResponseUsr("POST",
                    relativePath, stringEntity);
        } catch (Exception e) {
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        }
        return jsonFactory;
    }


    /**
     * Standard post request
     *
     * @param relativePath property that contain relative path
     * @param params       parameters, probable in JSONFormat
     */
    public static Object postRequestCrypt(String relativePath, JSONObject params) {
        Object jsonFactory = null;
        try {
            // The same Generator instance encrypts the outgoing JSON text and later decrypts the
            // reply.
            Generator generator = new Generator();

            byte[] encryptedData = generator.getEncryptedData(params.toString());

            // The encrypted bytes are sent raw, with no content type set on this entity.
            ByteArrayEntity baEntity = new ByteArrayEntity(encryptedData);

            // parseResponseCrypt returns a JSONObject or JSONArray for JSON bodies and a byte
            // array for any other body, which is the encrypted case.
            jsonFactory = parseResponseCrypt("POST",
                    relativePath, baEntity);

            // Only byte-array results are decrypted; JSON results and null pass through unchanged.
            // The bytes are rebuilt into a UTF-8 String because getDecryptedData takes text.
            if (jsonFactory != null && jsonFactory.getClass().equals(byte[].class)) {
                byte[] decryptedData = generator.getDecryptedData(new String((byte[]) jsonFactory, HTTP.UTF_8));

                // The caller therefore gets a String, not a JSON object, for encrypted replies: a
                // body such as "Zx..." that starts with neither { nor [ comes back as its
                // decrypted text.
                String decryptedText = new String(decryptedData, HTTP.UTF_8);

                return decryptedText;
            }

            return jsonFactory;
        } catch (Exception e) {
            // Also catches failures from decryption, which replace any more specific code that the
            // parse step had recorded.
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        }
        // Every failure path in this method returns null.
        return null;
    }

    /**
     * Standard post request
     *
     * @param relativePath property that contain relative path
     * @param params       parameters, probable in JSONFormat
     */
    public static Object postRequestUsrCrypt(String relativePath, JSONObject params) {
        Object jsonFactory = null;
        try {
            // Encrypts the request and decrypts the reply exactly as postRequestCrypt does.
            Generator generator = new Generator();

            byte[] encryptedData = generator.getEncryptedData(params.toString());

            ByteArrayEntity baEntity = new ByteArrayEntity(encryptedData);

            // The Usr variant adds the 404 and 403 status handling before any body is read.
            jsonFactory = parseResponseUsrCrypt("POST",
                    relativePath, baEntity);

            if (jsonFactory != null && jsonFactory.getClass().equals(byte[].class)) {
                byte[] decryptedData = generator.getDecryptedData(new String((byte[]) jsonFactory, HTTP.UTF_8));

                String decryptedText = new String(decryptedData, HTTP.UTF_8);

                return decryptedText;
            }

            return jsonFactory;
        } catch (Exception e) {
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        }
        return null;
    }

    /**
     * Standard get request
     *
     * @param relativePath property that contain relative path
     */
    public static Object getRequest(String relativePath) {
        // GET sends no body, so a null entity is passed through to ModumClient.
        return parseResponse("GET", relativePath,
                null);
    }

    /**
     * Parse the response of the HTTP request and returns the appropiatte object
     *
     * @param method         (POST or GET)
     * @param relativeUrl    (property that contains the service's url)
     * @param entityToSend   entity to send in the body
     */
    private static Object parseResponse(String method,
                                        String relativeUrl, AbstractHttpEntity entityToSend) {
        // Declared outside the try so the finally block can close the body stream on every path.
        InputStream is = null;
        Object jsonFactory = null;
            /* By default no error is assumed. */
        Request.lastErrorCode = "NO_ERROR";
        // Clears any message left by an earlier call; a success leaves both fields at NO_ERROR and
        // "".
        Request.lastErrorMsg = "";

        try {
            String jsonFactoryString;
            // When executeRequest returns null the whole block is skipped, and the call returns
            // null with NO_ERROR still set.
            HttpResponse response = ModumClient.executeRequest(method, relativeUrl,
                    entityToSend);

            if (response != null) {
            /*
             * Now, receive the info the server send. Set it up in a object
			 * based on the outcome (JSON Object or JSON Array)
			 */
                HttpEntity entity = response.getEntity();
                Integer status = response.getStatusLine().getStatusCode();

                // The result depends on the body's first characters, not on the status code: a
                // reply with any status and a JSON body is parsed the same way.
                if (entity != null) {
                    is = entity.getContent();

                    // The whole body is read into memory before its shape is checked.
                    jsonFactoryString = StreamsHelper.streamToString(is);

                    // Accepts a body starting with "{" or with exactly six newlines and then "{";
                    // a body with a single leading newline matches neither branch and yields null
                    // with no error code set.
                    if (jsonFactoryString.startsWith("{")
                            || jsonFactoryString.startsWith("\n\n\n\n\n\n{")) {
                        jsonFactory = new JSONObject(jsonFactoryString);

                        // parseError fills both error fields; the object is then dropped so the
                        // caller sees null and must consult lastErrorCode.
                        if (parseError((JSONObject) jsonFactory)) {
                            Request.lastErrorMsg = ((JSONObject) jsonFactory)
                                    .optString(ERROR_MSG_KEY);
                            jsonFactory = null;
                        }
                    } else if (jsonFactoryString.startsWith("[")) {
                        // Arrays are never checked for error keys, so an array reply always counts
                        // as success.
                        jsonFactory = new JSONArray(jsonFactoryString);
                    }
                }
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so it has to be caught before the
            // IOException handler to get its own branch.
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        } catch (IOException e) {
            // Classifies by the exception's package name: UnknownHostException from java.net gives
            // E_NO_INTERNET, while an EOFException from java.io gives E_UNKNOWN. Because this is a
            // contains check, subpackages also match.
            if (e.getClass().getPackage().getName()
                    .contains("org.apache.http.conn")
                    || e.getClass().getPackage().getName()
                    .contains("java.net")) {
                Request.lastErrorCode = "E_NO_INTERNET";
                Request.lastErrorMsg = NO_INTERNET_ERROR_MSG;
            } else {
                Request.lastErrorCode = "E_UNKNOWN";
                Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
            }
        } catch (JSONException e) {
            // Thrown when the body starts with { or [ but is not valid JSON.
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        } finally {
            // A failure while closing is ignored because the result has already been decided.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // One of a JSONObject, a JSONArray or null.
        return jsonFactory;
    }


    /**
     * Parse the response of the HTTP request and returns the appropiatte object
     *
     * @param method         (POST or GET)
     * @param relativeUrl    (property that contains the service's url)
     * @param entityToSend   entity to send in the body
     */
    private static Object parseResponseUsr(String method,
                                           String relativeUrl, AbstractHttpEntity entityToSend) {
        InputStream is = null;
        Object jsonFactory = null;
            /* By default no error is assumed. */
        Request.lastErrorCode = "NO_ERROR";
        Request.lastErrorMsg = "";

        try {
            String jsonFactoryString;
            HttpResponse response = ModumClient.executeRequest(method, relativeUrl,
                    entityToSend);

            // Status handling comes before the body is read, so a 404 or 403 reply body is never
            // parsed.
            HttpEntity entity = response.getEntity();
            Integer status = response.getStatusLine().getStatusCode();

            // HTTP 404 maps to E_NO_USER and 403 to E_PASS, and both return null; any other status
            // falls through to parsing the body.
            if (status == HttpStatus.SC_NOT_FOUND) {
                Request.lastErrorCode = "E_NO_USER";
                Request.lastErrorMsg = NO_USER_MSG;
            } else if (status == HttpStatus.SC_FORBIDDEN) {
                Request.lastErrorCode = "E_PASS";
                Request.lastErrorMsg = WRONG_PASS_MSG;
            } else if (entity != null) {
                is = entity.getContent();

                jsonFactoryString = StreamsHelper.streamToString(is);

                // Only a plain "{" prefix is accepted here, not the six-newline prefix that the
                // other parse methods allow.
                if (jsonFactoryString.startsWith("{")) {
                    jsonFactory = new JSONObject(jsonFactoryString);

                    if (parseError((JSONObject) jsonFactory)) {
                        Request.lastErrorMsg = ((JSONObject) jsonFactory)
                                .optString(ERROR_MSG_KEY);
                        jsonFactory = null;
                    }
                } else if (jsonFactoryString.startsWith("[")) {
                    jsonFactory = new JSONArray(jsonFactoryString);
                }
            }
        } catch (ClientProtocolException e) {
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        } catch (IOException e) {
            if (e.getClass().getPackage().getName()
                    .contains("org.apache.http.conn")
                    || e.getClass().getPackage().getName()
                    .contains("java.net")) {
                Request.lastErrorCode = "E_NO_INTERNET";
                Request.lastErrorMsg = NO_INTERNET_ERROR_MSG;
            } else {
                Request.lastErrorCode = "E_UNKNOWN";
                Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
            }
        } catch (JSONException e) {
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // One of a JSONObject, a JSONArray or null.
        return jsonFactory;
    }


    /**
     * Parse the response of the HTTP request and returns the appropiatte object
     *
     * @param method         (POST or GET)
     * @param relativeUrl    (property that contains the service's url)
     * @param entityToSend   entity to send in the body
     */
    private static Object parseResponseCrypt(String method,
                                             String relativeUrl, AbstractHttpEntity entityToSend) {
        InputStream is = null;
        Object jsonFactory = null;

        /* By default no error is assumed. */
        Request.lastErrorCode = "NO_ERROR";
        Request.lastErrorMsg = "";

        try {
            // Uses executeRequestCrypt rather than executeRequest, and otherwise follows the same
            // reset, parse and classify steps as parseResponse.
            HttpResponse response = ModumClient.executeRequestCrypt(method, relativeUrl,
                    entityToSend);

            if (response != null) {
          /*
		   * Now, receive the info the server send. Set it up in a object
		   * based on the outcome (JSON Object or JSON Array)
		   */

                HttpEntity entity = response.getEntity();
                // The status is read but does not choose a branch here; only the body's first
                // characters do.
                Integer status = response.getStatusLine().getStatusCode();

                if (entity != null) {
                    is = entity.getContent();

                    String jsonFactoryString = StreamsHelper.streamToString(is);

                    if (jsonFactoryString.startsWith("{")
                            || jsonFactoryString.startsWith("\n\n\n\n\n\n{")) {
                        jsonFactory = new JSONObject(jsonFactoryString);

                        if (parseError((JSONObject) jsonFactory)) {
                            Request.lastErrorMsg = ((JSONObject) jsonFactory)
                                    .optString(ERROR_MSG_KEY);
                            jsonFactory = null;
                        }
                    } else if (jsonFactoryString.startsWith("[")) {
                        jsonFactory = new JSONArray(jsonFactoryString);
                    } else {
                        // Any other body, including an empty one, is returned as bytes for the
                        // caller to decrypt; an empty body gives a zero-length array, not null.
                        jsonFactory = jsonFactoryString.getBytes();
                    }
                }
            }
        } catch (ClientProtocolException e) {
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        } catch (IOException e) {
            if (e.getClass().getPackage().getName()
                    .contains("org.apache.http.conn")
                    || e.getClass().getPackage().getName()
                    .contains("java.net")) {
                Request.lastErrorCode = "E_NO_INTERNET";
                Request.lastErrorMsg = NO_INTERNET_ERROR_MSG;
            } else {
                Request.lastErrorCode = "E_UNKNOWN";
                Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
            }
        } catch (JSONException e) {
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // One of a JSONObject, a JSONArray, a byte array or null.
        return jsonFactory;
    }


    /**
     * Parse the response of the encrypted HTTP request and returns the appropiatte object,
     * handling the user not found and wrong password status codes.
     *
     * @param method         (POST or GET)
     * @param relativeUrl    (property that contains the service's url)
     * @param entityToSend   entity to send in the body
     */
    private static Object parseResponseUsrCrypt(String method,
                                                String relativeUrl, AbstractHttpEntity entityToSend) {
        InputStream is = null;
        Object jsonFactory = null;

        /* By default no error is assumed. */
        Request.lastErrorCode = "NO_ERROR";
        Request.lastErrorMsg = "";

        try {
            HttpResponse response = ModumClient.executeRequestCrypt(method, relativeUrl,
                    entityToSend);

            // A null response skips all handling and returns null with NO_ERROR set.
            if (response != null) {
                HttpEntity entity = response.getEntity();
                Integer status = response.getStatusLine().getStatusCode();

                // The status checks run first, so a 404 or 403 returns null with a user or
                // password error, even when the body holds encrypted data.
                if (status == HttpStatus.SC_NOT_FOUND) {
                    Request.lastErrorCode = "E_NO_USER";
                    Request.lastErrorMsg = NO_USER_MSG;
                } else if (status == HttpStatus.SC_FORBIDDEN) {
                    Request.lastErrorCode = "E_PASS";
                    Request.lastErrorMsg = WRONG_PASS_MSG;
                } else if (entity != null) {
                    is = entity.getContent();

                    String jsonFactoryString = StreamsHelper.streamToString(is);

                    // Same shape test as parseResponseCrypt: JSON objects and arrays are returned
                    // parsed, and everything else is treated as encrypted bytes.
                    if (jsonFactoryString.startsWith("{")
                            || jsonFactoryString.startsWith("\n\n\n\n\n\n{")) {
                        jsonFactory = new JSONObject(jsonFactoryString);

                        if (parseError((JSONObject) jsonFactory)) {
                            Request.lastErrorMsg = ((JSONObject) jsonFactory)
                                    .optString(ERROR_MSG_KEY);
                            jsonFactory = null;
                        }
                    } else if (jsonFactoryString.startsWith("[")) {
                        jsonFactory = new JSONArray(jsonFactoryString);
                    } else {
                        // Non-JSON bodies go back as bytes, which postRequestUsrCrypt then
                        // decrypts into a String.
                        jsonFactory = jsonFactoryString.getBytes();
                    }
                }
            }
        } catch (ClientProtocolException e) {
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        } catch (IOException e) {
            if (e.getClass().getPackage().getName()
                    .contains("org.apache.http.conn")
                    || e.getClass().getPackage().getName()
                    .contains("java.net")) {
                Request.lastErrorCode = "E_NO_INTERNET";
                Request.lastErrorMsg = NO_INTERNET_ERROR_MSG;
            } else {
                Request.lastErrorCode = "E_UNKNOWN";
                Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
            }
        } catch (JSONException e) {
            Request.lastErrorCode = "E_UNKNOWN";
            Request.lastErrorMsg = UNKNOWN_ERROR_MSG;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // One of a JSONObject, a JSONArray, a byte array or null.
        return jsonFactory;
    }


    /**
     * Parse the JSONObject for error details.
     *
     * @param object JSON returned by the server
     * @return returns <code>true</code> when the given JSON contains error
     * details.
     */
    private static final boolean parseError(JSONObject object) {
        // optString gives "" for a missing key, so a missing "ec" and an empty "ec" both mean the
        // object is not an error.
        String errorCode = object.optString(ERROR_CODE_KEY);

        if (!errorCode.equals("")) {
            // The message text is searched before the code is compared, so the text wins: with ec
            // "E_DB" and et "E_TIMEOUT reached", the code becomes E_TIMEOUT.
            String et = object.optString(ERROR_MSG_KEY);

            // These are substring tests checked in order, so a message containing both "E_DB" and
            // "E_DEV" yields E_DB because that test comes first.
            if (et.contains("E_DB")) {
                Request.lastErrorCode = "E_DB";
            } else if (et.contains("E_MISSING")) {
                Request.lastErrorCode = "E_MISSING";
            } else if (et.contains("E_NO_MATCH")) {
                Request.lastErrorCode = "E_NO_MATCH";
            } else if (et.contains("E_TYPE")) {
                Request.lastErrorCode = "E_TYPE";
            } else if (et.contains("E_FORMAT")) {
                Request.lastErrorCode = "E_FORMAT";
            } else if (et.contains("E_TIMEOUT")) {
                Request.lastErrorCode = "E_TIMEOUT";
            } else if (et.contains("E_PERMISSION")) {
                Request.lastErrorCode = "E_PERMISSION";
            } else if (et.contains("E_RANGE")) {
                Request.lastErrorCode = "E_RANGE";
            } else if (et.contains("E_REFUSED")) {
                Request.lastErrorCode = "E_REFUSED";
            } else if (et.contains("E_DEV")) {
                Request.lastErrorCode = "E_DEV";
            } else if (errorCode.equals("E_DB")) {
                Request.lastErrorCode = "E_DB";
            } else if (errorCode.equals("E_MISSING")) {
                Request.lastErrorCode = "E_MISSING";
            } else if (errorCode.equals("E_NO_MATCH")) {
                Request.lastErrorCode = "E_NO_MATCH";
            } else if (errorCode.equals("E_TYPE")) {
                Request.lastErrorCode = "E_TYPE";
            } else if (errorCode.equals("E_FORMAT")) {
                Request.lastErrorCode = "E_FORMAT";
            } else if (errorCode.equals("E_TIMEOUT")) {
                Request.lastErrorCode = "E_TIMEOUT";
            } else if (errorCode.equals("E_PERMISSION")) {
                Request.lastErrorCode = "E_PERMISSION";
            } else if (errorCode.equals("E_RANGE")) {
                Request.lastErrorCode = "E_RANGE";
            } else if (errorCode.equals("E_REFUSED")) {
                Request.lastErrorCode = "E_REFUSED";
            } else if (errorCode.equals("E_DEV")) {
                Request.lastErrorCode = "E_DEV";
            } else {
                // An unrecognised code with a plain message, such as ec "X" and et "oops", still
                // counts as an error, recorded as E_UNKNOWN.
                Request.lastErrorCode = "E_UNKNOWN";
            }

            // The message becomes the raw "et" text, which is "" when that key is missing.
            Request.lastErrorMsg = et;

            // True tells the calling parse method to discard the object and return null.
            return true;
        }

        // The fields are left untouched, so the caller keeps the NO_ERROR state it set before
        // sending.
        return false;
    }
}
