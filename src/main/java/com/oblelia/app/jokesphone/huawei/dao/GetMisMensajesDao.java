/*
 * Sends requests to the server and reads its replies. Each public static method builds a
 * JSONObject body, posts it through Request.postRequestCrypt with the caller's Context, and casts
 * the reply to a JSONObject. getMensajesList turns two reply arrays into Mensajes objects with
 * formatted dates and sorts them. The other methods send a phone value, and for some a message id,
 * and map a status string in the reply to a boolean or a small int code. The class keeps no fields
 * between calls, and every method except the list retry catches its own failures and returns a
 * default.
 */
package com.oblelia.app.jokesphone.huawei.dao;

import android.content.Context;
import android.util.Log;

import com.oblelia.app.jokesphone.huawei.data.Mensajes;
import com.oblelia.app.jokesphone.huawei.network.Request;
import com.oblelia.app.jokesphone.huawei.utils.DataStore;
import com.oblelia.app.jokesphone.huawei.utils.MessagesDateComparator;
import com.oblelia.app.jokesphone.huawei.utils.Utils;

import io.michaelrocks.paranoid.Deobfuscator$jokesphone$JokesphoneandroidRelease;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMisMensajesDao {

	
	/**
	 * Returns the user's messages from two server arrays merged into one list and sorted with
	 * MessagesDateComparator. A null response gives an empty list. If any exception escapes the
	 * first attempt, a reduced request is sent, and the items the first attempt added are dropped
	 * first. Returns null only when the retry throws a JSONException.
	 */
	public static final List<Mensajes> getMensajesList(final Context context) {
		// Items from both arrays go into this one list. It starts empty, so a null response falls
		// through to the sort and returns an empty list.
		List<Mensajes> lst_mensajes = new ArrayList<Mensajes>();
		try {
			// Any exception from here to the end of the second array loop that is not inside a
			// per-item try jumps to the retry below instead of returning.
			String did = Utils.getDID(context);

			JSONObject jSendRequ = new JSONObject();
			// The body carries three values: the result of Utils.getDID and the values of
			// Utils.getCountrySaved and Utils.getCountrySelectedSaved. The retry sends only the
			// first two.
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-116745437900018L), did);
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-116762617769202L), Utils.getCountrySaved(context));
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-116771207703794L), Utils.getCountrySelectedSaved(context));

			String url = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-116784092605682L);

			// postRequestCrypt gets the url, the body and the Context. A reply that is not a
			// JSONObject fails the cast below with a ClassCastException, and that starts the
			// retry.
			Object oResp = Request.postRequestCrypt(url,jSendRequ,context);


			if (oResp == null) {
				
			}else{			
				JSONObject jsonObject = (JSONObject) oResp;
				
				// getJSONArray throws JSONException when the key is absent or does not hold an
				// array, which ends this attempt and triggers the retry.
				JSONArray array = jsonObject.getJSONArray(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-116908646657266L));
				JSONObject element = new JSONObject();
		
				// Each element has its own try, so one malformed entry is skipped and later
				// entries are still read. For example, with three entries where the second lacks a
				// required field, only the first and third are added.
				for(int i = 0; i < array.length(); i++) {
					try {
						Mensajes objMensajes = new Mensajes();
						element = array.getJSONObject(i);
						// uid, read, id, phone and the timestamp are required: if any of these
						// getters throws, the whole entry is dropped. texto and nombre below are
						// optional and fall back to fixed strings.
						objMensajes.uid = element.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-116930121493746L));
						objMensajes.read = element.getBoolean(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-116947301362930L));
						objMensajes.id = element.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-116968776199410L));
						
						objMensajes.phone = element.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-116985956068594L));
						// For entries of this first array, url and tipo are set from fixed strings
						// rather than read from the element. In the second array, url comes from
						// the element.
						objMensajes.url = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117011725872370L);
						objMensajes.tipo = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117016020839666L);
						objMensajes.url = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117037495676146L);
						
						// The server value is taken as seconds since the epoch. A missing key
						// throws and drops the entry.
						Long timestamp32 = element.getLong(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117041790643442L));
						Date date_cashed    = new Date();
						// Multiplying by 1000 gives the milliseconds that Date expects; for
						// example, 90 becomes 90000. timestamp32 is unboxed to long first, so the
						// product is computed in long, not int.
						date_cashed.setTime( (long)timestamp32*1000 );
						// A new SimpleDateFormat is built for each entry with the default locale
						// and time zone, so the same timestamp can give a different fecha string
						// on devices with other settings.
						SimpleDateFormat sdf = new SimpleDateFormat(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117050380578034L));
						String pldCreationDTTM = sdf.format(date_cashed).toString();
						Log.v(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117144869858546L),Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117149164825842L)+pldCreationDTTM);
						objMensajes.fecha = pldCreationDTTM;
						
						// A missing text field does not drop the entry: texto gets a fixed
						// fallback and the stack trace is printed.
						try{
							objMensajes.texto = element.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117187819531506L));
						}catch(Exception e){
							objMensajes.texto = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117209294367986L);
							e.printStackTrace();
						}
	
						try{
							objMensajes.nombre = element.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117213589335282L));
						}catch(Exception e){
							objMensajes.nombre = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117235064171762L);
							e.printStackTrace();
						}

						try{
							lst_mensajes.add(objMensajes);
						}catch(Exception e){
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The second array is read only after the first loop ends. If its key is missing,
				// the retry starts even though first-array entries were already added.
				JSONArray arrayText = jsonObject.getJSONArray(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117239359139058L));
				JSONObject elementText = new JSONObject();

				
				// Entries here differ from the first array: url is read from the element and is
				// required, texto is always a fixed string, and the formatted date is not logged.
				for(int i = 0; i < arrayText.length(); i++) {
					try {
						Mensajes objMensajes = new Mensajes();
						elementText = arrayText.getJSONObject(i);
						objMensajes.uid = elementText.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117265128942834L));
						objMensajes.read = elementText.getBoolean(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117282308812018L));
						objMensajes.id = elementText.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117303783648498L));
						
						objMensajes.phone = elementText.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117320963517682L));
						objMensajes.url = elementText.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117346733321458L));
						objMensajes.tipo = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117363913190642L);
						
						long timestamp32 =  elementText.getLong(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117389682994418L));
						Date date_cashed    = new Date();
						date_cashed.setTime( timestamp32*1000 );
						SimpleDateFormat sdf = new SimpleDateFormat(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117398272929010L));

						String pldCreationDTTM = sdf.format(date_cashed).toString();
						objMensajes.fecha = pldCreationDTTM;
						objMensajes.texto = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117492762209522L);
						try{
							objMensajes.nombre = elementText.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117497057176818L));
						}catch(Exception e){
							objMensajes.nombre = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117518532013298L);
							e.printStackTrace();
						}

						try{
							lst_mensajes.add(objMensajes);
						}catch(Exception e){
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			// Reached for any Exception from the first attempt, including the failed cast, a
			// JSONException from a missing array key, or a failure thrown by Utils or Request.
			e.printStackTrace();

			// Retry with a reduced request, starting from an empty list
			lst_mensajes.clear();
			// Only JSONException is caught around the retry. Any unchecked exception raised in it,
			// such as a failed cast of the response, is not handled here and reaches the caller.
			try {

				// The looked-up object is not kept. If the key is missing, getJSONObject throws
				// JSONException, and the method returns null before any request is sent.
				DataStore.myUserData.getJSONObject(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117522826980594L));
				String did = Utils.getDID(context);

				JSONObject jSendRequ = new JSONObject();
				// The retry body holds only the getDID value and the saved country, without the
				// selected-country value of the first attempt.
				jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117535711882482L), did);
				jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117552891751666L), Utils.getCountrySaved(context));

				// The retry posts to its own url string, separate from the first attempt's.
				String url = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117561481686258L);

				Object oResp = Request.postRequestCrypt(url,jSendRequ,context);


				if (oResp == null) {

				}else{
					JSONObject jsonObject = (JSONObject) oResp;

					// Parsing matches the first attempt: per-entry try blocks skip bad entries. A
					// missing array key here throws JSONException, so the method returns null.
					JSONArray array = jsonObject.getJSONArray(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117686035737842L));
					JSONObject element = new JSONObject();

					for(int i = 0; i < array.length(); i++) {
						try {
							Mensajes objMensajes = new Mensajes();
							element = array.getJSONObject(i);
							objMensajes.uid = element.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117707510574322L));
							objMensajes.read = element.getBoolean(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117724690443506L));
							objMensajes.id = element.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117746165279986L));

							objMensajes.phone = element.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117763345149170L));
							objMensajes.tipo = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117789114952946L);
							objMensajes.url = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117810589789426L);

							// The same seconds-to-milliseconds conversion as above; this copy does
							// not log the formatted date.
							long timestamp32 =  element.getLong(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117814884756722L));
							Date date_cashed    = new Date();
							date_cashed.setTime( timestamp32*1000 );
							SimpleDateFormat sdf = new SimpleDateFormat(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117823474691314L));

							String pldCreationDTTM = sdf.format(date_cashed).toString();

							objMensajes.fecha = pldCreationDTTM;
							try{
								objMensajes.texto = element.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117917963971826L));
							}catch(Exception ex){
								objMensajes.texto = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117939438808306L);
								ex.printStackTrace();
							}
							try{
								objMensajes.nombre = element.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117943733775602L));
							}catch(Exception ex){
								objMensajes.nombre = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117965208612082L);
								ex.printStackTrace();
							}

							try{
								lst_mensajes.add(objMensajes);
							}catch(Exception ex){
								ex.printStackTrace();
							}
						} catch (Exception exItem) {
							exItem.printStackTrace();
						}
					}

					// If this key is missing, the entries already collected from the retry's first
					// array are discarded along with the null return.
					JSONArray arrayText = jsonObject.getJSONArray(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117969503579378L));
					JSONObject elementText = new JSONObject();


					for(int i = 0; i < arrayText.length(); i++) {
						try {
							Mensajes objMensajes = new Mensajes();
							elementText = arrayText.getJSONObject(i);
							objMensajes.uid = elementText.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-117995273383154L));
							objMensajes.read = elementText.getBoolean(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118012453252338L));
							objMensajes.id = elementText.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118033928088818L));

							objMensajes.phone = elementText.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118051107958002L));
							// url is required for these entries: getString throws on a missing
							// key, and the entry is skipped.
							objMensajes.url = elementText.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118076877761778L));
							objMensajes.tipo = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118094057630962L);

							long timestamp32 = elementText.getLong(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118119827434738L));
							Date date_cashed    = new Date();
							date_cashed.setTime( timestamp32*1000 );
							SimpleDateFormat sdf = new SimpleDateFormat(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118128417369330L));
							String pldCreationDTTM = sdf.format(date_cashed).toString();


							objMensajes.fecha = pldCreationDTTM;

							objMensajes.texto = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118222906649842L);

							try{
								objMensajes.nombre = elementText.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118227201617138L));
							}catch(Exception ex){
								objMensajes.nombre = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118248676453618L);
								ex.printStackTrace();
							}
							try{
								lst_mensajes.add(objMensajes);
							}catch(Exception ex){
								ex.printStackTrace();
							}
						} catch (Exception exItem) {
							exItem.printStackTrace();
						}
					}
				}
			} catch (JSONException exc) {
				exc.printStackTrace();
				// Callers must tell null apart from an empty list. Empty means no response or no
				// usable entries; null means a JSONException stopped the retry.
				return null;
			}
		}
	
		// Sorting runs on whatever was collected, which may be a partial list.
		Collections.sort(lst_mensajes, new MessagesDateComparator());
		// On this path the list is never null. It may hold entries from the first attempt, from
		// the retry, or none.
		return lst_mensajes;
		
	}
	/**
	 * Sends the phone value to its endpoint and returns true only when the reply's status field
	 * equals the expected string, ignoring case. A null response, a different status, a missing
	 * status key or any exception all give false.
	 */
	public static final boolean unblock(String phone,final Context context) {

		boolean bReturn = false;
		try{
			JSONObject jSendRequ = new JSONObject();
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118252971420914L), phone);

			String url = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118270151290098L);

			Object oResp = Request.postRequestCrypt(url,jSendRequ,context);

			if(oResp == null) {
				
			}else{
				JSONObject jsonObject = (JSONObject) oResp;

		
				// getString throws if the status key is absent; the catch below then leaves the
				// result false.
				String strResponse = jsonObject.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118411885210866L));
				
				if (strResponse.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118429065080050L)) ){
					bReturn = true;
				}
			}
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return bReturn;
	}

	/**
	 * Returns the count from the reply, or -1 when the response is null, the status does not
	 * match, or any step throws. Callers must read -1 as no answer rather than as a count.
	 */
	public final static int getNumMessages(String phone,final Context context) {

		int numMessages = -1;
		try{
			JSONObject jSendRequ = new JSONObject();
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118441949981938L), phone);
			
			String url = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118459129851122L);

			Object oResp = Request.postRequestCrypt(url,jSendRequ,context);
			
			if(oResp == null) {

			}else{
				JSONObject jsonObject = (JSONObject) oResp;
				
				String strResponse = jsonObject.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118596568804594L));
		
				if (strResponse.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118613748673778L))) {

					// The count is read only after the status matched. getInt throws if the key is
					// missing or not numeric, and the catch keeps -1.
					int num = jsonObject.getInt(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118626633575666L));
					Log.v(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118656698346738L),Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118660993314034L)+num);
					
					numMessages = num;
				}


			}
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return numMessages;
	}

	/**
	 * Returns a three-way code from the reply's boolean flag: 1 when the flag is true, 0 when it
	 * is false, and -1 when the response is null, the status does not match, or anything throws.
	 */
	public final static int isUnblocked(String phone,final Context context) {

		int bUnblocked = -1;
		try{
			JSONObject jSendRequ = new JSONObject();
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118729712790770L), phone);
			
			String url = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118746892659954L);

			Object oResp = Request.postRequestCrypt(url,jSendRequ,context);
			
			if(oResp == null) {

			}else{
				JSONObject jsonObject = (JSONObject) oResp;
				// The whole reply is logged at verbose level before the status is read.
				Log.v(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118884331613426L),Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118888626580722L)+jsonObject.toString());
				
				String strResponse = jsonObject.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118944461155570L));
		
				if (strResponse.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118961641024754L))){
					// getBoolean also accepts the strings true or false in any letter case. Any
					// other value throws, and the result stays -1.
					boolean bBlocked = jsonObject.getBoolean(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-118974525926642L));
					if (bBlocked) {
						bUnblocked =1;
					}else{
						bUnblocked = 0;
					}
					
				}else{
					bUnblocked = -1;
				}
	
			}
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return bUnblocked;
	}

	
	/**
	 * Returns 1 when the status matches. It returns 0 for a different status, a null response or
	 * any exception, so 0 alone does not tell a refusal from a failure.
	 */
	public final static int ReadMessageText(String phone,String idMessage,final Context context) {

		int reproducido = 0;
		try{
			JSONObject jSendRequ = new JSONObject();
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119008885665010L), phone);
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119026065534194L), idMessage);
			
			String url = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119038950436082L);

			Object oResp = Request.postRequestCrypt(url,jSendRequ,context);

			// This log line is written before the response is checked, so it appears even when the
			// request returned null.
			Log.v(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119189274291442L),Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119193569258738L));
			if(oResp == null) {

			}else{
				JSONObject jsonObject = (JSONObject) oResp;
				
				String strResponse = jsonObject.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119300943441138L));
				// This reads a second key only to log it; a missing one logs as empty.
				Log.v(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119318123310322L),Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119322418277618L)+jsonObject.optString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119408317623538L)));
				
				if (strResponse.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119425497492722L)) ){
					
					Log.v(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119438382394610L),Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119442677361906L));

					reproducido = 1;
				}else{

					reproducido = 0;

				}

			}
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return reproducido;
	}

	/**
	 * Works like ReadMessageText but for its own endpoint: 1 on a matching status, otherwise 0,
	 * with no logging of the reply.
	 */
	public final static int ListenMessageVoice(String phone,String idMessage,final Context context) {
		
		int bPlayed = 0;
		
		try{
			JSONObject jSendRequ = new JSONObject();
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119524281740530L), phone);
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119541461609714L), idMessage);
			
			String url = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119554346511602L);

			Object oResp = Request.postRequestCrypt(url,jSendRequ,context);
			
			if(oResp == null) {
				
			}else{
				JSONObject jsonObject = (JSONObject) oResp;
				
				String strResponse = jsonObject.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119717555268850L));
		
				if (strResponse.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119734735138034L)) ){
					bPlayed = 1;
					
				}
			}
	
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return bPlayed;
		
	}

	/**
	 * Sends phone and message id to its endpoint. 1 means the status matched; 0 covers a different
	 * status, a null response and any exception.
	 */
	public final static int RemoveMessageText(String phone,String idMessage,final Context context) {
			
		int removed = 0;
		try{
			JSONObject jSendRequ = new JSONObject();
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119747620039922L), phone);
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119764799909106L), idMessage);
			
			String url = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119777684810994L);

			Object oResp = Request.postRequestCrypt(url,jSendRequ,context);
			
			// Logged right after the request, before the null check, so it appears on every call
			// that gets this far.
			Log.v(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119936598600946L),Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-119940893568242L));
			if(oResp == null) {

			}else{
				JSONObject jsonObject = (JSONObject) oResp;
				
				String strResponse = jsonObject.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-120048267750642L));
				// An absent logged key logs as empty and does not skip the status check.
				Log.v(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-120065447619826L),Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-120069742587122L)+jsonObject.optString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-120155641933042L)));
				
				if (strResponse.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-120172821802226L)) ){
					
					Log.v(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-120185706704114L),Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-120190001671410L));

					removed = 1;
				}else{
					removed = 0;
					
				}
	
			}
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return removed;
	}
	
	/**
	 * Works like RemoveMessageText but for its own endpoint and without logging. Any failure,
	 * including a failed cast of the response, returns 0.
	 */
	public final static int RemoveMessageVoice(String phone,String idMessage,final Context context) {
		
		int bRemoved = 0;
		
		try{
			JSONObject jSendRequ = new JSONObject();
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-120271606050034L), phone);
			jSendRequ.put(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-120288785919218L), idMessage);
			
			String url = Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-120301670821106L);

			Object oResp = Request.postRequestCrypt(url,jSendRequ,context);
			
			if(oResp == null) {

			}else{
				JSONObject jsonObject = (JSONObject) oResp;

				String strResponse = jsonObject.getString(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-120464879578354L));
		
				// The comparison ignores case, so the expected status matches in any letter case.
				if (strResponse.equalsIgnoreCase(Deobfuscator$jokesphone$JokesphoneandroidRelease.getString(-120482059447538L)) ){
					bRemoved = 1;
				}	
			}
	
		}catch(Exception exc){
			exc.printStackTrace();
		}
		return bRemoved;
	}



}
