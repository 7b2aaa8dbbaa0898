package com.oblelia.app.jokesphone.huawei.dao;

import android.util.Log;

import es.zalridex.modumapi.models.http.Request;

import org.json.JSONObject;

/** 
 * Esta clase obtiene el CountryISO (Alpha) a partir del MCC (Mobile Country Code) contactando al web server
 *
 */
public class CountryISODao
{
	protected static String lastErrorCode="NO_ERROR"; 

	
	/**
	 * Returns this class's own code while it differs from NO_ERROR, otherwise the code left by the
	 * last Request call.
	 */
	public static final String error()
	{
		return lastErrorCode=="NO_ERROR"? Request.lastErrorCode:lastErrorCode;
	}

	/**
	 * 
	 * @param mcc Mobile Country Code
	 * @return ISO de dos digitos del pais o Null en caso de algun error
	 */
	public static final String getCountryISO(int mcc)
	{
		// Reset on every call so that error() reflects this lookup and not an earlier one.
		lastErrorCode="NO_ERROR";
		try
		{
			JSONObject request=new JSONObject();
			request.put("mcc", mcc);
			JSONObject response=(JSONObject) Request.postRequest("/lua/jokesphone/user/get_CountryISO_From_MCC.lua", request);
			if(response!=null)
			{
				JSONObject countryInfoObject=response.getJSONObject("info");
				String alpha=countryInfoObject.optString("Alpha");
				Log.d("",alpha);
				return alpha;
			}
		}
	    catch(Exception e)
	    {
	    	e.printStackTrace();
			lastErrorCode="E_UNKNOWN";
	    }
	    // Null both for a null response and for an exception; only the exception sets E_UNKNOWN.
	    return null;
	}


}
