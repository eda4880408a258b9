/*
 * Keeps one process-wide session with the app's server and uses it to get S3 request signatures
 * and to post render and upload-completion forms. All state is static: the credentials set by the
 * loginToHCServer overloads and the session cookie taken from the login response.
 * signStringBeforeAmazonRequest, sendFinalize and uploadSuccess each log in first when no cookie
 * is held, then send the cookie plus a Basic Authorization header. The AWS SDK reaches signing
 * through signCannonicalString, which returns the server's access key, signature and time as a
 * SignInfo.
 */
package com.ixsatix.s3;

import android.util.Base64;
import android.util.Log;

import com.amazonaws.services.s3.IS3ManualSign;
import com.amazonaws.services.s3.SignInfo;
import com.ixsatix.api.HCServerApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SigningManager implements IS3ManualSign {
	
	/**
	 * Created lazily by getInstance; every instance shares the static state below anyway.
	 */
	private static SigningManager uploadManager;
	private static String host = HCServerApi.serverAddress();
	/**
	 * Raw Set-Cookie value from login, sent back as the Cookie header; null means not logged in,
	 * which is all isLogedIn checks.
	 */
	private static String cookieSessionId;
	private static String signPath = "iphone/sign/";
	private static String loginPath = "iphone/login/";
	private static String renderPath = "render/";
	private static String uploadSuccessPath = "upload_success/";
	// Empty until an upload task passes in the user's own login, as after logout().
	private static String userName = "";
	private static String userPass = "";
	private static String basicAuthUserName = "basicuser";
	private static String basicAuthUserPass = "<BASIC_AUTH_PASSWORD>";
	
	
	private SigningManager(){	 
	}
	
	public static SigningManager getInstance(){
		if(uploadManager == null){
			uploadManager = new SigningManager();
		}
		
		return uploadManager;
	}
	
	/**
	 * Posts the stored credentials as a form with return_style=json and keeps the first Set-Cookie
	 * header as the session. If the call fails or no cookie comes back, cookieSessionId is left
	 * unchanged.
	 */
	private void loginToHCServer() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(host + loginPath);
		addBasicAuthenticationHeaderToRequest(httpPost);
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("password", userPass));
		postParams.add(new BasicNameValuePair("username", userName));
		postParams.add(new BasicNameValuePair("return_style", "json"));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(postParams));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpResponse response = null;
		try {
			response = httpClient.execute(httpPost);
			if (response.containsHeader("Set-Cookie")) {
				cookieSessionId = response.getFirstHeader("Set-Cookie").getValue();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Adopts a session obtained elsewhere without contacting the server.
	 */
	public void loginToHCServer(String aUserName, String aUserPass, String aCookieSessionId){
		SigningManager.userName = aUserName;
		SigningManager.userPass = aUserPass;
		
		// A blank cookie is stored as null, so isLogedIn reports false and the next signing or
		// posting call logs in with these credentials instead of sending an empty cookie.
		if(aCookieSessionId != null && aCookieSessionId.trim().length() == 0){
			aCookieSessionId = null;
		}
		
		SigningManager.cookieSessionId = aCookieSessionId;
	}
	
	/**
	 * Unlike the three-argument form, this contacts the server at once and blocks on the network
	 * call.
	 */
	public void loginToHCServer(String aUserName, String aUserPass){
		SigningManager.userName = aUserName;
		SigningManager.userPass = aUserPass;
		
		loginToHCServer();
	}
	
	public void logout(){
		userName = "";
		userPass = "";
		cookieSessionId = null;
	}
	
	public boolean isLogedIn(){
		return cookieSessionId != null;
	}
	
	/**
	 * Returns null when the server can't be reached or answers with something that isn't JSON,
	 * since the empty response string left by a failed call also fails to parse.
	 */
	public SignInfo signStringBeforeAmazonRequest(String stringToSign){
		if(!isLogedIn()){
			loginToHCServer();
		}
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(host + signPath);
		httpPost.setHeader("Cookie",cookieSessionId);
		addBasicAuthenticationHeaderToRequest(httpPost);
		
		try {
			// Percent-encoding keeps characters such as & or = in the string from splitting the
			// single s= form field.
			stringToSign = URLEncoder.encode(stringToSign, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		try {
			HttpEntity entity = new StringEntity("s=" + stringToSign, "UTF-8");
			httpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpResponse response = null;
		String responseString = "";
		try {
			response = httpClient.execute(httpPost);
			responseString = convertStreamToString(response.getEntity().getContent());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		JSONObject signJSON = null;
		
		try{
			signJSON = new JSONObject(responseString); 
		}catch (Exception e) {
			//In case an illegal JSON format string was received from server
		}
		
		SignInfo signInfo = null;
		if(signJSON != null) {
			// optString gives "" for a missing key, so a JSON reply without these fields still
			// yields a SignInfo, only with empty strings.
			String signature = signJSON.optString("signature");
			String accessKey = signJSON.optString("AWSAccessKeyId");
			Date signTime = null;
			// The value is taken as milliseconds since the epoch, as the Date constructor expects;
			// 0 or a missing key leaves signTime null.
			long time = signJSON.optLong("time");
			if(time > 0)
				signTime = new Date(time);
			signInfo  = new SignInfo(accessKey, signature, signTime);
		}
		
		return signInfo;
	}
	
	/**
	 * Adds the fixed app-level credential pair; NO_WRAP keeps the Base64 output free of line
	 * breaks, which a header value can't carry.
	 */
	private void addBasicAuthenticationHeaderToRequest(HttpMessage request){
		String toEncode = basicAuthUserName + ":" + basicAuthUserPass;
		String encoded  = Base64.encodeToString(toEncode.getBytes(), Base64.NO_WRAP);
		request.addHeader("Authorization", "Basic " + encoded);
	}
	
	
	/**
	 * Decodes the stream as UTF-8 in 1024-char chunks and closes it even when reading fails; a
	 * null stream gives an empty string.
	 */
	public String convertStreamToString(InputStream is) throws IOException {		              
        String responseString;
		if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            } 
            responseString = writer.toString();
        } else {        
        	responseString = "";
        }
		return responseString;		
	}
	
	/**
	 * Hook the S3 client calls through IS3ManualSign; it only delegates.
	 */
	@Override
	public SignInfo signCannonicalString(String cannonicalString) {				
		return signStringBeforeAmazonRequest(cannonicalString);
	}

	/**
	 * Adds return_style=json to the caller's own list, so the list passed in is changed. The
	 * parsed reply is returned only if it is JSON with a highlight_uuid string, because getString
	 * throws otherwise; every failure ends in null.
	 */
	public JSONObject sendFinalize(List<NameValuePair> finalizePostParams){
		if(!isLogedIn()){
			loginToHCServer();
		}
		
		finalizePostParams.add(new BasicNameValuePair("return_style", "json"));
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(host + renderPath);
		
		httpPost.setHeader("Cookie",cookieSessionId);
		addBasicAuthenticationHeaderToRequest(httpPost);
		
		try {
			// Form fields are encoded as UTF-8 here.
			HttpEntity entity = new UrlEncodedFormEntity(finalizePostParams, "UTF-8");
			httpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpResponse response = null;
		try {
			response = httpClient.execute(httpPost);
			String responseString = convertStreamToString(response.getEntity().getContent());
			
			try {
				JSONObject jSONObject = new JSONObject(responseString);
				String movieUUID = jSONObject.getString("highlight_uuid");
				Log.i("TEST","MOVIE UUID = " + movieUUID);
				
				return jSONObject;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs even after the return inside the try, so each call's fresh client is always
			// shut down.
			httpClient.getConnectionManager().shutdown();
		}
		
		return null;
	}
	
	/**
	 * Same flow as sendFinalize against the upload-success path, including the highlight_uuid
	 * requirement and the change to the list passed in.
	 */
	public JSONObject uploadSuccess(List<NameValuePair> uploadSuccessPostParams){
		if(!isLogedIn()){
			loginToHCServer();
		}
		
		uploadSuccessPostParams.add(new BasicNameValuePair("return_style", "json"));
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(host + uploadSuccessPath);
		
		httpPost.setHeader("Cookie",cookieSessionId);
		addBasicAuthenticationHeaderToRequest(httpPost);
		
		try {
			// Built without a charset argument, so the library's default form charset applies
			// rather than the UTF-8 named in sendFinalize.
			HttpEntity entity = new UrlEncodedFormEntity(uploadSuccessPostParams);
			httpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpResponse response = null;
		try {
			response = httpClient.execute(httpPost);
			String responseString = convertStreamToString(response.getEntity().getContent());
			
			try {
				JSONObject jSONObject = new JSONObject(responseString);
				String movieUUID = jSONObject.getString("highlight_uuid");
				Log.i("TEST","MOVIE UUID = " + movieUUID);
				
				return jSONObject;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return null;
	}
	
}
