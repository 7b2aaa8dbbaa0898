package com.oblelia.app.jokesphone.huawei.dao;

import android.util.Log;

import com.oblelia.app.jokesphone.huawei.utils.DataStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts HTTP responses into org.json values and JSON into request entities.
 */
public class ResponseParser {

	/**
	 * Parses the response returned from the HttpPost request. Returns a JSONArray or JSONObject (depending on the response entity)
	 * @param response the HttpResponse
	 * @param tag the tag we used in logs
	 * @return the parsed JSONObject or JSONArray, or null if the response can't be parsed
	 */
	public static Object parseResponse(HttpResponse response, String tag)
	{
		// Stays null for a null response, a missing entity, a body that is not JSON, or any IO or
		// JSON error. Callers get null, never an exception.
		Object result = null;
		
		InputStream is = null;
		try
        {
            if (response != null)
            {
            	HttpEntity responseEntity = response.getEntity();
            	//Nuestra respuesta esta en responseEntity
                int responseCode = response.getStatusLine().getStatusCode();
                
                if(DataStore.DBG)
                	Log.d(tag, "HttpRequest Response Code: "+ responseCode);

				if (responseEntity != null)
                {
					if(DataStore.DBG)
						Log.d(tag, "Request.parserResponse(): entity no es null");

					is = responseEntity.getContent();

					String str = streamToString(is);
					
                    // The first character picks the type. Besides a leading '{', only a body
                    // starting with exactly six newlines is accepted as an object. Any other
                    // leading whitespace falls through to null.
                    if(str.startsWith("{") || str.startsWith("\n\n\n\n\n\n{"))
                    {
                        if(DataStore.DBG)
							Log.d(tag, "Request.parserResponse(): starts with {");
                        result = new JSONObject(str);
                    }
                    else if(str.startsWith("["))
                    {
                        if(DataStore.DBG)
							Log.d(tag, "Request.parserResponse(): starts with [");
                        result = new JSONArray(str);
                    }
                    else
                    {
                        if(DataStore.DBG)
							Log.d(tag, "Request.parserResponse(): starts with neither { nor [. La respuesta es \r\n"+str);
                        result = null;
                    }
				}
            }
        }
        catch(IOException | JSONException e)
        {
        	if(DataStore.DBG) e.printStackTrace();
        }
        finally
        {
            //Clean up the connection
        	try {
	            // streamToString has already closed this stream. A close error here is ignored.
	            if(is != null)
	            {
	            	is.close();
	            }
        	}catch(IOException e){}
        }
		
		return result;
	}
	

	/**
	 * Reads with the platform default charset and ends every line with "\n". CRLF becomes LF and a
	 * trailing newline is always added. On an IO error it returns whatever was read so far, and it
	 * always closes the stream.
	 */
	private static String streamToString(InputStream is)
	{
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder responseStrBuilder = new StringBuilder();

        String inputStr;
		try
		{  
			while ((inputStr = streamReader.readLine()) != null)
			responseStrBuilder.append(inputStr).append("\n");
		}
		catch (IOException e)
		{
			if(DataStore.DBG)
				e.printStackTrace();  
		}
		finally
		{
			try
			{
				is.close();
			} catch (IOException e)
			{
				if(DataStore.DBG)
					e.printStackTrace();  
			}
		}
		return responseStrBuilder.toString();
	}


	/**
	 * Returns an StringEntity with a JSONArray as content.
	 * @param array the content
	 * @return the entity, or null if it can't be created
	 */
	public static AbstractHttpEntity getEntity(JSONArray array)
	{
		AbstractHttpEntity entity = null;
		
		try
		{
			// A null array throws here and is caught, so the method returns null.
			// StringEntity(String) uses the library's default charset, and the header sets only
			// the media type.
			StringEntity se = new StringEntity(array.toString());  
	        se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
	        entity = se;
		}catch(Exception e)
		{
			if(DataStore.DBG)
				e.printStackTrace();  
		}

        return entity;
	}
	
	/**
	 * Returns an StringEntity with a JSONObject as content.
	 * @param object the content
	 * @return the entity, or null if it can't be created
	 */
	public static AbstractHttpEntity getEntity(JSONObject object)
	{
		AbstractHttpEntity entity = null;
		
		try
		{
			// A null object is caught the same way and yields null.
			StringEntity se = new StringEntity(object.toString());  
	        se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
	        entity = se;
		}catch(Exception e)
		{
			if(DataStore.DBG)
				e.printStackTrace();  
		}

        return entity;
	}
}
