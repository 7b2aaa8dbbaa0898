package com.oblelia.app.jokesphone.huawei.dao;

import com.oblelia.app.jokesphone.huawei.data.Product;

import es.zalridex.modumapi.models.http.Request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Esta clase se encarga de obtener la lista de productos
 * Realiza las conexiones con el Web Server para pedir que productos tenemos disponibles.
 */

public class ProductsDao {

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
	 * Obtiene la lista de productos disponibles (solo los de tipo 0) y la devuelve en un objecto de tipo lista
	 * @return devuelve una lista de productos, la lista esta vacia si no hay productos disponibles, en caso de error retorna null
	 */

	public static final ArrayList<Product> getProductList()
	{
		lastErrorCode="NO_ERROR";
		ArrayList<Product> list=new ArrayList<Product>();
		try
		{
			JSONObject parameters=new JSONObject();
			JSONArray productObjects = (JSONArray) Request.postRequest("/lua/jokesphone/user/get_products.lua", parameters);
			// A null array gives an empty list with no error code set.
			if(productObjects!=null)
			{
				JSONObject productObject=new JSONObject();
				for (int i = 0; i < productObjects.length(); i++) {

					try
					{
						// Any missing or mistyped field drops only this product; the remaining
						// entries are still read.
						Product prod=new Product();
						productObject = productObjects.getJSONObject(i);
						prod.itemId = productObject.getString("_id");
						prod.description = productObject.getString("desc");
						prod.value = productObject.getInt("value");
						prod.price = productObject.getInt("price");
						prod.stringPrice = productObject.getString("strprice");
						prod.title = productObject.getString("title");
						prod.type = productObject.getInt("type");
						// Every field must parse before the type is checked, so a type 0 entry
						// missing any field is dropped as well.
						if (prod.type == 0)
							list.add(prod);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}



		}
	    catch(Exception e)
	    {
	    	e.printStackTrace();
			lastErrorCode="E_UNKNOWN";
			// Null, unlike the empty list, marks a failed request.
			return null;
	    }




		return list;
	}


}
