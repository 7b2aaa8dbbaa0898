package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;

import com.oblelia.app.jokesphone.huawei.data.Offer;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import es.zalridex.modumapi.models.http.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Esta clase se encarga de obtener la lista de ofertas
 * Realiza las conexiones con el Web Server para pedir que ofertas tenemos disponibles.
 */

public class GetOffersDao 
{
	/**
	 * Reset at the start of every call and set to E_UNKNOWN only when the request or the array
	 * handling throws.
	 */
	protected static String lastErrorCode="NO_ERROR";
	
	
	/**
	 * Obtiene la lista de ofertas disponibles y la devuelve en un objecto de tipo lista
	 * @return devuelve una lista de ofertas, la lista esta vacia si no hay ofertas disponibles, en caso de error retorna null 
	 */
	public static final List<Offer> getOfferList(String uid,Context context)
	{
		lastErrorCode="NO_ERROR";
		List<Offer> list = new ArrayList<Offer>();

		try
		{
			JSONObject parameters = new JSONObject();
			parameters.put("c",Utils.getCountrySaved(context));
			parameters.put("sc",Utils.getCountrySelectedSaved(context));
			parameters.put("uid", uid);

			JSONArray offerObjects = (JSONArray) Request.postRequest("/lua/jokesphone/user/get_offers.lua", parameters);

			// A null array is not treated as an error: the empty list is returned and
			// lastErrorCode stays NO_ERROR.
			if(offerObjects != null)
			{

				JSONObject offerObject = new JSONObject();
				for (int i = 0; i < offerObjects.length(); i++) 
				{
					Offer offer = new Offer();
					// Un campo que falla no descarta la oferta; se agrega con lo que se pudo leer
					try {
						// null for an entry that is not an object, so no field of the previous entry is kept
						offerObject = offerObjects.optJSONObject(i);

						offer.id 		= offerObject.getString("id");
						offer.dsc 		= offerObject.getString("dsc");
						offer.url 	 	= offerObject.getString("url");
						offer.act		= offerObject.getString("act");
						offer.crd 		= offerObject.getInt("crd");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// Read in its own try so that a missing pic never clears fields already read,
					// and a failure above still lets pic be read.
					try {
						offer.pic 		= offerObject.getString("pic");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					// Added on every pass, so the list always has as many offers as the array has
					// entries.
					list.add(offer);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			lastErrorCode="E_UNKNOWN";
			// Null, unlike the empty list, tells callers the request itself failed.
			return null;
		}


		return list;
	}




}
