package es.zalridex.modumapi.models.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class with some helper methods to manage streams
 *
 */
public class StreamsHelper {

    /**
     * Converts a stream to string object
     * @param is      stream
     * @return        string object with stream content lines
     * @throws IOException when the stream fails before its end
     */
    public static String streamToString(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder response = new StringBuilder();
        try {
            while ((line = rd.readLine()) != null) {
                response.append(line + '\n');
            }
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
            }
        }
        return response.toString();
    }

    /**
     * Reads a stream and returns string with merged lines
     *
     * @param in      stream
     * @return        string with stream content lines
     * @throws IOException when the stream fails before its end
     */
    public static String readStream(InputStream in) throws IOException {
        BufferedReader reader = null;
        String result = "";
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                result = result + line;
            }
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
        }

        return result;
    }

}
