package com.ixsatix.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.services.s3.internal.ServiceUtils;
import com.ixsatix.HCTabActivity;
import com.ixsatix.model.HCFriendData;
import com.ixsatix.utilities.HCDeviceUUIDFactory;
import com.ixsatix.utilities.HCFilterCloudType;
import com.ixsatix.utilities.HCFilterSortType;
import com.ixsatix.utilities.HCMediaFilterOrder;
import com.ixsatix.utilities.HCSettings;
import com.ixsatix.utilities.HCSubscriptionLevel;
import com.ixsatix.utilities.HCUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCServerApi {
	
		/*
		 * Set the following to true to send basic authentication with each request.
		 */
		private static boolean USES_BASIC_AUTH = false;
		private static String kBasicAuthUserName = "BASIC_AUTH_USER";
		private static String kBasicAuthUserPassword = "BASIC_AUTH_PASSWORD";

		//DEBUGGING FEATURES:
		//Set the following to true to add a 'test' parameter to some requests.
		private static boolean DEBUG_TEST_MESSAGE_FEATURE = false;
	     
		private String bucketString = "uploads.app-server.example";  
	
	// Server locations
    public static final String SERVER_SCHEME = "https";
    public static final String SERVER_HOST = "app-server.example";
	
    // singlton object
	private static HCServerApi instance = null;
	
	// login response
	private String sessionCookie;
	
	// login information
	private String userName;
	private String userPassword;

    //handler to post results back to the thread that created the api
    private Handler handler = new Handler();

	// hide the cyclomatic complexity metric across the file
	// (lower priority item)
	// CSOFF: CyclomaticComplexityMetric
	
	// tag for logs
	private static final String tag = HCServerApi.class.getSimpleName();

	// ---------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Returns the singleton instance of the server api.
	 * 
	 * @return the singleton instance of the server api.
	 */
	public static final HCServerApi getInstance() {
		// Lazy creation with no locking, so the first call is expected on the main thread (see
		// handler).
		if (null == instance)
			instance = new HCServerApi();
		return instance;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Base constructor for the server api.
	 */
	private HCServerApi() {
		// A process-wide setting, applied once when the singleton is built. It affects every SAX
		// parser later created through that property.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Returns the server address that the application will send requests to.
	 * 
	 * @return the server address that the application will send requests to.
	 */
	public static String serverAddress() {
		return SERVER_SCHEME + "://" + SERVER_HOST + "/";
	}
	
	///////////////////////////////////////////////////////////////////
	////////////////////// Login and Register /////////////////////////
	///////////////////////////////////////////////////////////////////
	
	/**
	 * login to the server
	 * 
	 * @param userName:
	 * 			the user name
	 * @param password:
	 * 			the password
	 * @param callback:
	 * 			the callback to get the result
	 */
	public RequestLauncher loginToHighlightCam(final String userName, final String password, Listener callback) {
		// login information
		this.userName = userName;
		// Held in memory for getUserName and getUserPassword. Both are set before the request goes
		// out, so they reflect the last attempt even if the login fails.
		this.userPassword = password;

		// post request to the server
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
		parameters.add(new BasicNameValuePair("password", password));
		parameters.add(new BasicNameValuePair("username", userName));
		HttpPost request = createHCPostRequest("iphone/login/", parameters);
		RequestLauncher httpRequestLauncher = new RequestLauncher(request, callback) {	
			protected void didGetResponse(HttpResponse response) {	
				org.apache.http.Header cookieHeader = response.getFirstHeader("Set-Cookie"); 
				
				sessionCookie = (cookieHeader != null) ? cookieHeader.getValue() : null;
			
				// Stored so createHCPostRequest can load it when the in-memory field is null.
				HCSettings settings = HCSettings.getInstance(null);
				if (settings != null){
					settings.setSessionCookie(sessionCookie);
				}
			}
		};

		// let's start a thread for this request
		new Thread(httpRequestLauncher).start();
		return httpRequestLauncher;
	}

	/**
	 * registerNewUser, request to server.
	 * 
	 * @param username
	 * @param email
	 * @param pass1
	 * @param pass2
	 * @param callback
	 */
	public void registerNewUser(final String username, final String email, final String pass1, final String pass2, Listener callback) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
		parameters.add(new BasicNameValuePair("username", username));
		parameters.add(new BasicNameValuePair("email", email));
		parameters.add(new BasicNameValuePair("password1", pass1));
		parameters.add(new BasicNameValuePair("password2", pass2));
		HttpPost request = createHCPostRequest("iphone/register/", parameters);


		new Thread(new RequestLauncher(request, callback) {
			protected void didGetResponse(HttpResponse response) {	
				if (response != null){
					org.apache.http.Header cookieHeader = response.getFirstHeader("Set-Cookie"); 				
					sessionCookie = (cookieHeader != null) ? cookieHeader.getValue() : null;
				}
				
				HCSettings settings = HCSettings.getInstance(null);
				if (settings != null){
					settings.setSessionCookie(sessionCookie);
				}else{
					Log.e(tag, " You Got Null Response   ");
					callback.requestDidFail(new Exception("Null Pointer Exception"));
				}	
			}
		}).start();
	
	}
	
	/**
	 * Convert the Guest Account to a registered Account
	 * 
	 * @param email
	 * @param password
	 * @param callback
	 */
	public void convertGuestAccountToEmail(final String email, final String password, Listener callback){
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("email", email));
        parameters.add(new BasicNameValuePair("password", password));
		HttpPost request = createHCPostRequest("iphone/convert/", parameters);
		
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * Call app_startup
	 * 
	 * @param callback
	 */
	public void appStartUp(Listener callback){
				
		HttpPost request = createHCPostRequest("app_startup/", null);
		new Thread(new RequestLauncher(request, callback)).start();
	}
    
    /**
	 * send the push token and the device uuid, both base64 encoded
	 * 
	 * @param context
	 */
	public void sendDeviceToken(Context context){
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        
		//android only
        parameters.add(new BasicNameValuePair("push_service","c2dm"));
        
        HCSettings settings = HCSettings.getInstance(context);
        String token = settings.getPushToken();
        // getPushToken must return non-null; otherwise this throws on the caller's thread. Both
        // values are Base64 encoded before sending.
        String encodedPushToken = ServiceUtils.toBase64(token.getBytes());
     
        parameters.add(new BasicNameValuePair("token_b64", encodedPushToken));
		
		HCDeviceUUIDFactory uuid = new HCDeviceUUIDFactory(context);
        String uuidstring = uuid.getDeviceUUIDString();
        
        String encodedUuidstring = ServiceUtils.toBase64(uuidstring.getBytes());
		
		parameters.add(new BasicNameValuePair("user_device", encodedUuidstring));		
		
		HttpPost request = createHCPostRequest("set_iphone_device_token_b64/", parameters);
				
		// The base Listener ignores every callback, so the result of this request is discarded.
		Listener listener = new Listener();
		new Thread(new RequestLauncher(request, listener)).start();
	}
		
	///////////////////////////////////////////////////////////////////
	///////////////////// Movie List and Edit /////////////////////////
	///////////////////////////////////////////////////////////////////
    
    /**
	 * get the movie list from server
	 * 
	 * @param callback:
	 * 			the callback to get the result.
	 */
	public void listOfFinalizedMovies(Listener callback) {
		HttpPost request = createHCPostRequest("gallery/", null);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
     * @param offset - define the number where you would want to start
     * @param limit - define the max number of videos return
     * @param callback - it's a callback.
     */
    public void listOfFinalizedMovies(int offset, int limit, Listener callback) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("version", "2"));
        parameters.add(new BasicNameValuePair("limit", limit+""));
        parameters.add(new BasicNameValuePair("offset", offset+""));
        
        HttpPost request = createHCPostRequest("gallery/", parameters);
        new Thread(new RequestLauncher(request, callback)).start();
    }

	/**
	 * delete the movie
	 * 
	 * @param movieUUID:
	 * 			the specified movie
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void deleteMovie(String movieUUID, Listener callback) {
		HttpPost request = createHCPostRequest("delete/video/" + movieUUID + "/", null);
		new Thread(new RequestLauncher(request, callback)).start();
	}

	/**
	 * rename the movie
	 * 
	 * @param movieUUID:
	 * 			the specified movie
	 * @param movieName:
	 * 			the new movie name
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void renameMovie(final String movieUUID, final String movieName, Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("confirm_uuid", movieUUID));
		parameters.add(new BasicNameValuePair("name",  movieName));

		// Same endpoint and confirm_uuid field as checkClipExistsOnServerWithUUID; the two differ
		// only by the name field.
		HttpPost request = createHCPostRequest("upload_success/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}

	/**
	 * refund a movie from what it once was back to credits
	 * 
	 * @param videoUUID:
	 * 			the specified movie
	 * @param callback:
	 * 			the callback to get the result
	 */
	
	public void refundMovie(String videoUUID, Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("uuid", videoUUID));
		
		//TEST URL PARAMETER
		if (DEBUG_TEST_MESSAGE_FEATURE){
			parameters.add(new BasicNameValuePair("test", "Testing sendRefundRequest"));
		}
			
		HttpPost request = createHCPostRequest("refund_finalize/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}


	/////////////////////////////////////////////////////////////////////
	///////////////////// InApp Subscriptions  //////////////////////////
	/////////////////////////////////////////////////////////////////////
	
	/**
	 * Subscriptions
	 * 
	 * @param context:
	 * 			the specified application content
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void subscriptionQuery(Context context, Listener callback) {
		
		HCSettings settings = HCSettings.getInstance(context);
		HCDeviceUUIDFactory device = new HCDeviceUUIDFactory(context.getApplicationContext());
		String accountID = settings.getAutoLoginEmail();
		String deviceID = device.getDeviceUUIDString();
				
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("account_id",accountID));
		//set a device id
		if (deviceID != null){
			parameters.add(new BasicNameValuePair("user_device",deviceID));
		}
		//TEST URL PARAMETER
		if (DEBUG_TEST_MESSAGE_FEATURE){
			parameters.add(new BasicNameValuePair("test", "Testing subscriptionQuery"));
		}
			
		HttpPost request = createHCPostRequest("subscription_query/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	
	/**
	 * register the subscription
	 * 
	 * @param accountID:
	 * 			the specified account ID
	 * @param subscription:
	 * 			what kind of subscription
	 * @param product_id:
	 * 			sent as the receipt data
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void registerSubscription(String accountID, String subscription, String product_id, Listener callback) {
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("account_id",accountID));
		parameters.add(new BasicNameValuePair("purchase_type",subscription));
        parameters.add(new BasicNameValuePair("receipt_data",product_id));
        
        //TEST URL PARAMETER
		if (DEBUG_TEST_MESSAGE_FEATURE){
			parameters.add(new BasicNameValuePair("test", "Testing registerSubscription"));
		}
		

		HttpPost request = createHCPostRequest("registerSubsctiption/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * send request to change type of subscription.
	 * @param subscription:
	 * 					the new subscription type
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void canChangeSubscription(String subscription, Listener callback) {
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("new_subscription_type",subscription));
	    
        //TEST URL PARAMETER
		if (DEBUG_TEST_MESSAGE_FEATURE){
			parameters.add(new BasicNameValuePair("test", "Testing registerSubscription"));
		}
		
		HttpPost request = createHCPostRequest("canChangeSubscription/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	
	/////////////////////////////////////////////////////////////////////
	///////////////////// In-App Credits   //////////////////////////////
	/////////////////////////////////////////////////////////////////////

	/**
	 * Query for credits.
	 * 
	 * @param context:
	 * 			the specified application content
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void creditsQuery(Context context, Listener callback) {
		
		HCSettings settings = HCSettings.getInstance(context);
		HCDeviceUUIDFactory device = new HCDeviceUUIDFactory(context.getApplicationContext());
		String accountID = settings.getAutoLoginEmail();
		String deviceID = device.getDeviceUUIDString();
				
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("account_id",accountID));
		//set a device id
		if (deviceID != null){
			parameters.add(new BasicNameValuePair("user_device",deviceID));
		}
		
		//TEST URL PARAMETER
		if (DEBUG_TEST_MESSAGE_FEATURE){
			parameters.add(new BasicNameValuePair("test", "Testing creditsQuery"));
		}
		
		HttpPost request = createHCPostRequest("credit_query/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	
	/**
	 * register the credits
	 * 
	 * @param accountID:
	 * 			the specified account ID
	 * @param subscription:
	 * 			what kind of purchase
	 * @param product_id:
	 * 			sent as the receipt data
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void registerCredits(String accountID, String subscription, String product_id, Listener callback) {
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("account_id",accountID));
		parameters.add(new BasicNameValuePair("purchase_type",subscription));
        parameters.add(new BasicNameValuePair("receipt_data",product_id));
        
        //TEST URL PARAMETER
		if (DEBUG_TEST_MESSAGE_FEATURE){
			parameters.add(new BasicNameValuePair("test", "Testing registerCredits"));
		}
			
		HttpPost request = createHCPostRequest("register_credits/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/////////////////////////////////////////////////////////////////////
	//////////////////////// Youtube ///////////////////////////////////
	///////////////////////////////////////////////////////////////////

	/**
	 * Send youTubeToken to server
	 * 
	 * @param youTubeToken:
	 * 			the youtube'e token
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void sendYouTubeToken(final String youTubeToken, Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", youTubeToken));

        //TEST URL PARAMETER
		if (DEBUG_TEST_MESSAGE_FEATURE)
			parameters.add(new BasicNameValuePair("test", "Testing sendYouTubeToken"));
		
		
	    HttpPost request = createHCPostRequest("set_youtube_token/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	///////////////////////////////////////////////////////////////////
	/////////////////////////// HCShow ///////////////////////////////
	///////////////////////////////////////////////////////////////////
	
	/**
	 * Get ShowURL
	 * 
	 * @param videoUUID:
	 * 			the specified movie
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void getMovieShowURL(String videoUUID, Listener callback) {
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("uuid", videoUUID));
		
		HttpPost request = createHCPostRequest("get_show_video_url/0/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * shorten a URL by using the server's URL shortening service
	 * 
	 * @param url:
	 * 			the url string
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void shortenURLFromURLString(String url, Listener callback){
		//Setting Parameters:
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("u", url));

		//make URL request
		HttpGet request = createHCGetRequest("iphone/shorten/", parameters);	
				
		new Thread(new RequestLauncher(request, callback)).start();		
	}

	
	///////////////////////////////////////////////////////////////////
	////////////////////////// Share and Delete Movie///////////////////
	///////////////////////////////////////////////////////////////////
	
	/**
	 * Submit movie to youtube
	 * 
	 * @param movieUUID:
	 * 			the specified movie
	 * @param descrption:
	 * 			description of the video
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void submitMovieToYoutube(String movieUUID, String descrption, Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("uuid", movieUUID));
		parameters.add(new BasicNameValuePair("description", descrption));
		
		//TEST URL PARAMETER
		if (DEBUG_TEST_MESSAGE_FEATURE)
			parameters.add(new BasicNameValuePair("test", "Testing submitting to youtube"));
		
		HttpPost request = createHCPostRequest("submit_video_to_youtube/0/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * submit movie to facebook
	 * 
	 * @param videoUUID:
	 * 			the specified movie
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void submitMovieToFacebook(String videoUUID, Listener callback) {
		
		List<NameValuePair> parameters = null;
		
		if (DEBUG_TEST_MESSAGE_FEATURE){
			parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("test", "Testing submitMovieToFacebook"));
		}
		
	    HttpPost request = createHCPostRequest("submitted_to_facebook/" + videoUUID + "/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	
	/**
	 * Tell the server that we have posted to facebook, google plus, verb, etc.
	 * 
	 * @param videoUUID:
	 * 			the specified movie
	 * @param service:
	 * 			the social networking service where movie was posted to.
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void submittedMovieToService(String videoUUID, String service, Listener callback) {
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("share_type", service));
        
		if (DEBUG_TEST_MESSAGE_FEATURE){
			parameters.add(new BasicNameValuePair("test", "Testing submitMovieToFacebook"));
		}
		
	    // Same path as submitMovieToFacebook, with share_type naming the service.
	    HttpPost request = createHCPostRequest("submitted_to_facebook/" + videoUUID + "/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}

	/**
	 * submit movie to nico nico douga
	 * 
	 * @param videoUUID:
	 * 			movie uuid string
	 * @param description:
	 * 			description of the video
	 * @param token:
	 * 			ticket string
	 * @param login:
	 * 			nico nico login
	 * @param password:
	 * 			nico nico password
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void submitMovieToNicoNico(String videoUUID, String description, String token, String login, String password, Listener callback) {
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("uuid", videoUUID));
		parameters.add(new BasicNameValuePair("description", description));
		parameters.add(new BasicNameValuePair("permission_token", token));
		parameters.add(new BasicNameValuePair("name", login));
		parameters.add(new BasicNameValuePair("password", password));
		
		//TEST URL PARAMETER
		if (DEBUG_TEST_MESSAGE_FEATURE)
			parameters.add(new BasicNameValuePair("test", "Testing submitting to niconico"));
		
	    HttpPost request = createHCPostRequest("submit_video_to_niconico/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();		
	}
	
	
	public void loginToNicoNico(final String login, final String password, final Listener listener) {
		new Thread(new Runnable() {	
			//Uses POST to specified URL
			public void run() {

				String url = "https://secure.nicovideo.jp/secure/login?site=niconico";
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();		
				postParameters.add(new BasicNameValuePair("mail", login));
				postParameters.add(new BasicNameValuePair("password", password));	
				
				HttpPost httpPost = new HttpPost(url);	
				
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					Log.e("TEST", "setEntity failed in loginToNicoNico: " + e1.getMessage());
				}
		        
		        HttpParams params = new BasicHttpParams();
		        int timeoutConnection = 10000;
		        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		        int timeoutSocket = 10000;
		        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		        
		        HttpClient client = new org.apache.commons.httpclient.HttpClient();
		        PostMethod post = new PostMethod("https://secure.nicovideo.jp/secure/login?site=niconico");
		        
		        
		        org.apache.commons.httpclient.NameValuePair[] hierPostvalues = {
		        			new org.apache.commons.httpclient.NameValuePair("mail",login),
		        			new org.apache.commons.httpclient.NameValuePair("password",password),	
		        	};
		        post.addParameters(hierPostvalues);
		        
		        try {
					client.executeMethod(post);
				} catch (Exception e1) {
					Log.e("TEST","executeMethod failed: "+e1.getMessage());
				}
				
				String sessionCookie = null;
		        // Takes the first Set-Cookie value that does not contain "deleted". Finding none,
		        // including when executeMethod threw, is reported as failure.
		        Header[] setCookieHeaders = post.getResponseHeaders("set-cookie");
		        if (setCookieHeaders.length > 0){
		        	for (Header header : setCookieHeaders ){
		        		String headerName = header.getName();
		        		if (headerName.toLowerCase().equals("set-cookie") && !header.getValue().contains("deleted")) {
		        			sessionCookie = header.getValue();
		        			break;
		        		}
		        	}
		        }
		        post.releaseConnection();
				
				final String setCookieString = sessionCookie;
						
				// The listener is reached through a second post on the same handler, so both
				// outcomes arrive on the handler's thread. Failure carries a null exception. On
				// success the JSON holds Auth (the cookie), login and password.
				handler.post(new Runnable() {
					public void run() {
						if (setCookieString == null) {	 
			   	    			handler.post(new Runnable() {
			   	    				public void run() {
			   	    					listener.requestDidFail(null);
			   	    				}
			   	   			});
			   	    		} else {
				   	    		JSONObject json = new JSONObject();
				   	    		try {
									json.put("Auth", setCookieString);
								} catch (JSONException e) {
									
								}
				   	    		
				   	    		try {
									json.put("login", login);
									json.put("password", password);
								} catch (JSONException e) {
									
								}

								handler.post(new Runnable() {
									public void run() {
										listener.requestDidFinish(json);
									}
								});	    
			   	    		}	       			
					}
				});  			
			}
		}).start();
	}
	
	///////////////////////////////////////////////////////////////////
	////////////////////////// Properties ////////////////////////////
	///////////////////////////////////////////////////////////////////
	
	/**
	 * register viewed movie
	 * 
	 * @param videoUUID: 
	 * 			movie uuid string.
	 */
	public void registerViewOfMovie(String videoUUID, final Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("uuid", videoUUID));
		HttpPost request = createHCPostRequest("register_view_of_video/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * favorite the movie
	 * 
	 * @param uuid:
	 * 			movie uuid string.
	 * @param unfavorite: 
	 * 			Control whether we favorite the video or unfavorite it.
	 * @param justread: 
	 * 			Control if we change the state or read.
	 */
	public void favoriteMovie(String uuid, boolean unfavorite, boolean justread, final Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("uuid", uuid));
		// Each flag is sent only when true; leaving it out is the default.
		if (unfavorite)
			parameters.add(new BasicNameValuePair("unfavorite", "1"));
		if (justread)
			parameters.add(new BasicNameValuePair("read_only", "1"));
		
		HttpPost request = createHCPostRequest("favorite_video/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * Tag a friend in a video.
	 * 
	 * @param uuid: 
	 * 			movie uuid string.
	 * @param friend:
	 * 			a friend that we will tag in this movie
	 * @param untag:
	 * 			a bool value to untag the friend
	 */
	public void tagFriendInMovie(final String uuid, HCFriendData friend, boolean untag, final Listener callback){
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("uuid", uuid));
		parameters.add(new BasicNameValuePair("name", friend.getName()));
		parameters.add(new BasicNameValuePair("friend_id", friend.getID()));
		parameters.add(new BasicNameValuePair("friend_type", friend.getType().toString()));
		if (untag)
			parameters.add(new BasicNameValuePair("untag", "1"));
		
        HttpPost request = createHCPostRequest("tag_friend_in_video/", parameters);
        new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * get a list of tagged friends for a movie
	 * 
	 * @param uuid: 
	 * 			movie uuid string.
	 * @param myTagsOnly:
	 * 			my tags only or all the tags
	 */
	public void getTaggedFriendsForMovie(String uuid, boolean myTagsOnly, final Listener callback){
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("uuid", uuid));
		// Always sent, as 1 or 0.
		parameters.add(new BasicNameValuePair("my_tags_only", ((myTagsOnly) ? "1" : "0")));
		
        HttpPost request = createHCPostRequest("get_tags_for_video/", parameters);
        new Thread(new RequestLauncher(request, callback)).start();
	}

	///////////////////////////////////////////////////////////////////
	/////////////////////////// Friends and Comments///////////////////
	///////////////////////////////////////////////////////////////////
	
	
	/**
	 * Get the list of friends' video uploaded 'days' ago
	 * 
	 * @param sinceDaysAgo:
	 * 			search videos in last 'sinceDaysAgo' days
	 */
	public void listOfFriendsMovies(int sinceDaysAgo, boolean withComments, final Listener callback) {
		//offset the current time by sinceDaysAgo days.
		long sinceNow = sinceDaysAgo*24l*60*60*1000l;
		// The 24l and 1000l literals force long arithmetic. In int, 30 days would be 2,592,000,000
		// ms, past Integer.MAX_VALUE (2,147,483,647). For 7 days, 604,800,000 ms is subtracted.
		Date today = new Date();
		long daysAgo = today.getTime() - sinceNow - HCUtils.getCurrentDayMillis();
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");		
		
		//add time parameter.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		// Only the date part reaches the server, formatted in the device's default time zone.
		parameters.add(new BasicNameValuePair("after_timestamp", ft.format(new Date(daysAgo))));
		if (withComments) {
			parameters.add(new BasicNameValuePair("comments_inline", "true"));
		}
		
		//make request
	    HttpPost request = createHCPostRequest("friend_gallery/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * @param offset - define the number where you would want to start
	 * @param limit - define the max number of videos return
	 * @param callback - it's a callback.
	 */
	public void listOfFriendsMovies(int sinceDaysAgo, boolean withComments, int offset, int limit, final Listener callback) {
		//offset the current time by sinceDaysAgo days.
		long sinceNow = sinceDaysAgo*24l*60*60*1000l;
		// Same long arithmetic as the overload above; 24l and 1000l keep large day counts from
		// overflowing int.
		Date today = new Date();
		long daysAgo = today.getTime() - sinceNow - HCUtils.getCurrentDayMillis();
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");		
		
		//add time parameter.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("after_timestamp", ft.format(new Date(daysAgo))));
		parameters.add(new BasicNameValuePair("version", "2"));
		// Paging values are sent only together with comments_inline. With withComments false,
		// offset and limit are ignored.
		if (withComments) {
			parameters.add(new BasicNameValuePair("comments_inline", "true"));
			parameters.add(new BasicNameValuePair("limit", limit+""));
			parameters.add(new BasicNameValuePair("offset", offset+""));
		}
		
		//make request
	    HttpPost request = createHCPostRequest("friend_gallery/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
		

	///////////////////////////////////////////////////////////////////
	///////////////////// Manage My Files /////////////////////////////
	///////////////////////////////////////////////////////////////////
	
	/**
	 * get files on server
	 * 
	 * @param offset - define the number where you would want to start
	 * @param limit - define the max number of videos return
	 * @param sortBy - sort order
	 * @param order - reverse the order or not
	 * @param cloudType - filter
	 * @param callback - it's a callback.
	 */
	public void getListOfMyFilesToManage(int offset, int limit, HCFilterSortType sortBy, HCMediaFilterOrder order, HCFilterCloudType cloudType, Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("limit",limit+""));
		parameters.add(new BasicNameValuePair("offset", offset+""));
		// The wire values are the enum constant names lowercased, so renaming a constant changes
		// what the server receives.
		parameters.add(new BasicNameValuePair("sort_order", sortBy.toString().toLowerCase()));
		parameters.add(new BasicNameValuePair("filter", cloudType.toString().toLowerCase()));
		// reverse_order is sent only for Reverse; any other order sends nothing.
		if (order.equals(HCMediaFilterOrder.Reverse)){
			parameters.add(new BasicNameValuePair("reverse_order", "1"));
		}
				
		HttpPost request = createHCPostRequest("my_files/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();

	}
	
	/**
	 * @param array - list of uuids, sent delimited by ':'
	 * @param callback - it's a callback.
	 */
	public void massDeleteOfServerFiles(List<String> array, Listener callback) {
		// A null list sends nothing, and the callback is never called. Otherwise the uuids are
		// joined with ':' and no trailing separator, e.g. [a, b, c] gives a:b:c.
		if (array != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < array.size(); i++) {
				if (i != 0){
					sb.append(":");
				}
				sb.append(array.get(i));
			}

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("uuids", sb.toString()));
			HttpPost request = createHCPostRequest("mass_delete/", parameters);
			new Thread(new RequestLauncher(request, callback)).start();
		}
	}
	
	/**
	 * getStorageQuotaInformation
	 * 
	 * @param subscription - HCSubscriptionLevel subscription level
	 * @param callback - it's a callback.
	 */
	public void getStorageQuotaInformation(HCSubscriptionLevel subscription, Listener callback) {
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("subscription_level", subscription.toString()));
				
		HttpPost request = createHCPostRequest("get_usage/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}

	
	///////////////////////////////////////////////////////////////////
	////////////////// Social Networks ////////////////////////////////
	///////////////////////////////////////////////////////////////////
	
	/**
	 * syncFriends
	 */
	private void syncFriends(final String socialNetworkID, final String socialNetworkName, final String token, String blockString, String unblockString, String socialNetworkType, final Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("version", "1.1"));
		// The facebook_* field names are used for every network; friend_type carries "Facebook" or
		// "Mixi" to tell them apart.
		parameters.add(new BasicNameValuePair("facebook_id", socialNetworkID));
		parameters.add(new BasicNameValuePair("facebook_name", socialNetworkName));
		// Two modes. With neither list given, the token is sent. With either list given, the token
		// is left out and only the non-null lists are sent.
		if (blockString == null && unblockString == null){
			parameters.add(new BasicNameValuePair("permission_token", token));
		}else{
			if (blockString != null)
				parameters.add(new BasicNameValuePair("block_list", blockString));
			if (unblockString != null)
				parameters.add(new BasicNameValuePair("unblock_list", unblockString));
		}
		
		parameters.add(new BasicNameValuePair("friend_type", socialNetworkType));
        
        //TEST URL PARAMETER
		if (DEBUG_TEST_MESSAGE_FEATURE)
			parameters.add(new BasicNameValuePair("test", "Testing syncFacebookFriends"));
		
		HttpPost request = createHCPostRequest("sync_facebook_friends/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * sync friends
	 * @param facebookID
	 * @param facebookName
	 * @param token
	 * @param blockString: a comma delimited string of friends
	 * @param unblockString: a comma delimited string of friends
	 */
	public void syncFacebookFriends(final String facebookID, final String facebookName, final String token, String blockString, String unblockString, final Listener callback) {
		syncFriends(facebookID, facebookName, token, blockString, unblockString, "Facebook", callback);
	}
	
	/**
	 * sync mixi friends
	 * @param facebookID
	 * @param facebookName
	 * @param token
	 * @param blockString: a comma delimited string of friends
	 * @param unblockString: a comma delimited string of friends
	 */
	public void syncMixiFriends(final String facebookID, final String facebookName, final String token, String blockString, String unblockString, final Listener callback) {
		syncFriends(facebookID, facebookName, token, blockString, unblockString, "Mixi", callback);
	}

	
	///////////////////////////////////////////////////////////////////
	////////////////// Social Sharing HighlightCam Clips //////////////
	///////////////////////////////////////////////////////////////////
	
	//let's create some flags here.
	public static final String CLIP_SHARING_CHANNEL_ALL = "All";
	/**
	 * Only these three values are passed through as share_type by shareMovieToHCFriends.
	 */
	public static final String CLIP_SHARING_CHANNEL_FEED = "Feed"; 
	public static final String CLIP_SHARING_CHANNEL_CLIPS = "Clips";
	
	/**
	 * get a list of friends shared clips
	 */
	public void listOfFriendsClips(final Listener callback) {
		HttpPost request = createHCPostRequest("friend_clips/", null);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * get a list of friends shared clips
	 */
	public void listOfFriendsClips(int offset, int limit, final Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("version", "2"));
		parameters.add(new BasicNameValuePair("limit", limit+""));
		parameters.add(new BasicNameValuePair("offset", offset+""));
		HttpPost request = createHCPostRequest("friend_clips/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * get a list of friends shared clips per each friend
	 */
	public void listOfFriendsClips(String friendID, int offset, int limit, final Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("version", "2"));
		parameters.add(new BasicNameValuePair("per_friend_mode", "1"));
		parameters.add(new BasicNameValuePair("limit", limit+""));
		parameters.add(new BasicNameValuePair("offset", offset+""));
		parameters.add(new BasicNameValuePair("target_friend_id", friendID));
		HttpPost request = createHCPostRequest("friend_clips/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * get counts per friends.
	 */
	public void friendsClipsCount(final Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("version", "2"));
		parameters.add(new BasicNameValuePair("per_friend_mode", "1"));
		HttpPost request = createHCPostRequest("friend_clips/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * Share with HC friends
	 */
	public void shareMovieToHCFriends(final String uuid, final String description, String friends, String shareType, boolean unshare, final Listener callback){
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("uuid", uuid));
		parameters.add(new BasicNameValuePair("description", description));
		parameters.add(new BasicNameValuePair("facebook_id", friends));
		if (unshare){
			parameters.add(new BasicNameValuePair("unshare", "1"));
		}
		if (shareType != null){
			// Any value other than the three CLIP_SHARING_CHANNEL constants is dropped without
			// error, and then no share_type is sent. The comparison is case-sensitive.
			if (shareType.equals(CLIP_SHARING_CHANNEL_ALL) || shareType.equals(CLIP_SHARING_CHANNEL_FEED) || shareType.equals(CLIP_SHARING_CHANNEL_CLIPS)) {
				parameters.add(new BasicNameValuePair("share_type", shareType));
			}
		}
		
        //TEST URL PARAMETER
		if (DEBUG_TEST_MESSAGE_FEATURE)
			parameters.add(new BasicNameValuePair("test", "Testing shareMovieToHCFriends"));
			
		HttpPost request = createHCPostRequest("share_video/", parameters);
		
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * share with HC friends
	 * @param description -  the description of the video
	 * @param friends - a comma delimited string of friends
	 */
	public void shareMovieToHCFriends(final String uuid, final String description, String friends, boolean unshare, final Listener callback) {
		// A null shareType means no share_type parameter is sent.
		shareMovieToHCFriends(uuid, description, friends, null, unshare, callback);
	}
	
	///////////////////////////////////////////////////////////////////
	//////////////////////// Comments//////////////////////////////////
	///////////////////////////////////////////////////////////////////
	
	/**
	 * get a list of comments
	 * 
	 * @param uuid:
	 * 			specified movie ID 
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void listOfComments(String uuid, final Listener callback){
        HttpGet request = createHCGetRequest("comments/" + uuid + "/", null);
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	/**
	 * postComment
	 * 
	 * @param uuid:
	 * 			specified movie ID 
	 * @param callback:
	 * 			the callback to get the result
	 */
	public void postComment(String content, String uuid, final Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("comment", content));
		
		HttpPost request = createHCPostRequest("comments/" + uuid + "/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();

	}
	
	/*
	 * Updates a comment, based on the HC_ID
	 */
	public void updateComment(String content, String commentID, final Listener callback) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("comment", content));
		
        HttpPost request = createHCPostRequest("comment/" + commentID + "/", parameters);
		new Thread(new RequestLauncher(request, callback)).start();
	}

	/*
	 * Deletes a comment, based on the HC_ID
	 */
	public void deleteComment(String commentID, final Listener callback) {
		
		// Built by hand rather than through the helpers. This DELETE carries no user agent header,
		// no return_style and no request-level timeouts, only the client's 10 s defaults.
		String url = serverAddress() + "comment/" + commentID + "/";

		HttpDelete request = new HttpDelete(url);
		addBasicAuthenticationHeaderToRequest(request);
		
		if (sessionCookie == null) {	
			HCSettings settings = HCSettings.getInstance(null);
			if (settings != null){
				sessionCookie = settings.getSessionCookie();
			}
		}	
					
		if (sessionCookie != null) {	
			request.addHeader("Cookie", sessionCookie);
		}else{
			Log.e("TEST", "session cookie is null");
		}
		
		new Thread(new RequestLauncher(request, callback)).start();
	}
	
	//////////////////////////////////////////////////////////
	/////////////// Check Clip uploaded to server /////////////
	//////////////////////////////////////////////////////////
    
    /**
     * checkClipExistsOnServerWithUUID
     * @param uuid: uuidstring of clip.
     * @param callback: web callback
     */
    public void checkClipExistsOnServerWithUUID(String uuid, Listener callback){     
    	List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("confirm_uuid", uuid));

    	HttpPost request = createHCPostRequest("upload_success/", parameters);
        new Thread(new RequestLauncher(request, callback)).start();
    }
	

	////////////////////////////////////////////////////////////
	////////////////////// Communication //////////////////////
	///////////////////////////////////////////////////////////
	
	private void addBasicAuthenticationHeaderToRequest(HttpMessage request) {
		if (USES_BASIC_AUTH) {
			String authenticationString = kBasicAuthUserName + ":" + kBasicAuthUserPassword;
			// The standard alphabet is used, as Basic credentials need. NO_WRAP keeps the encoded
			// value on one line, as a header value needs.
			String authenticationStringBase64 = Base64.encodeToString(authenticationString.getBytes(), Base64.NO_WRAP);
			request.addHeader("Authorization", "Basic " + authenticationStringBase64);
		}
	}
	
	/**
	 * Built fresh for each launcher and shut down by it, with 10 s connect and read timeouts.
	 */
	private org.apache.http.client.HttpClient defaultHTTPClient(){
		HttpParams httpParameters = new BasicHttpParams();  
	    int timeoutConnection = 10000; //10sec
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);  
	    int timeoutSocket = 10000; //10sec
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);  
	    return new DefaultHttpClient(httpParameters); 
	}

    private void setTimeouts(HttpParams params) {
        int timeout = 10000;
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
        params.setLongParameter(ClientPNames.CONN_MANAGER_TIMEOUT, timeout);
	}
	
	private HttpPost createHCPostRequest(String urlSuffix, List<NameValuePair> parameters) {
		// then create the post request
		String url = serverAddress() + urlSuffix;
		HttpPost request = new HttpPost(url);
		addBasicAuthenticationHeaderToRequest(request);
				
		//set cookie if not set
		if (sessionCookie == null){
			HCSettings settings = HCSettings.getInstance(null);
			if (settings != null){
				sessionCookie = settings.getSessionCookie();
			}
		}			
		//user agent header
		request.setHeader(getUserAgentHeader());
		
		if (sessionCookie != null){
			request.addHeader("Cookie", sessionCookie);
		}else{
			Log.e("TEST", "session cookie is null");
		}

		if (parameters == null) {
			parameters = new ArrayList<NameValuePair>();
		}
		// The caller's list is modified here, so every caller passes a list built for this one
		// request. The value is appended to every POST, including those that passed null.
		parameters.add(new BasicNameValuePair("return_style", "json"));
		
		// set entity
		try {
            // UTF-8 is a charset every Java platform must support.
            request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("TEST", "bad error");
		}

        // Request-level params, set on top of the client's own 10 s settings. Besides the connect
        // and socket timeouts, they also bound the wait for a pooled connection. 10000 ms = 10 s
        // each.
        setTimeouts(request.getParams());
        return request;
	}
	
	
	private HttpGet createHCGetRequest(String urlSuffix, List<NameValuePair> parameters) {
			
		// Parameters travel in the URL query here, encoded by appendQueryParameter, and no
		// return_style is added, unlike the POST builder.
		Uri uri = new Uri.Builder().scheme(SERVER_SCHEME).authority(SERVER_HOST).path(urlSuffix).build();
     
		if (parameters != null) {
			Uri.Builder urlBuilder = uri.buildUpon();
			for (Iterator<NameValuePair> iterator = parameters.iterator(); iterator.hasNext();){
				NameValuePair param = iterator.next();
				urlBuilder.appendQueryParameter(param.getName(), param.getValue());				
			}
			uri = urlBuilder.build();
		}

		HttpGet request = new HttpGet(uri.toString());		
		
		addBasicAuthenticationHeaderToRequest(request);
		//user agent header
		request.setHeader(getUserAgentHeader());
		//set cookie if not set
		if (sessionCookie == null){
			HCSettings settings = HCSettings.getInstance(null);
			if (settings != null){
				sessionCookie = settings.getSessionCookie();
			}
		}			
		if (sessionCookie != null){
			request.addHeader("Cookie", sessionCookie);
		}else{
			Log.e("TEST", "session cookie is null");
		}		
		
		setTimeouts(request.getParams());
        return request;
	}

	//CSON: CyclomaticComplexityMetric
	
    
	/**
	 * Gets a new Json Object based on the server response to a specific call.
	 */
	public class RequestLauncher implements Runnable {

		/**
		 * Each API method runs its launcher on a new Thread; results come back on the handler's
		 * thread.
		 */
		private HttpUriRequest request = null;
		private Listener callback = null;
		
		//new used variable for json format
		private JSONObject jsonObject = null;
		private JSONArray jsonArray = null;

		//Error handler
		public Exception error = null;
		
		org.apache.http.client.HttpClient httpClient = null;

		/**
		 * Creates a launcher for the request.
		 * 
		 * @param request:
		 * 			the HttpRequest to execute.
		 * @param callback:
		 * 			the callback listener that will return the result.
		 */
		public RequestLauncher(HttpUriRequest request, Listener callback) {
			this.request = request;
			this.callback = callback;
		}
		
		/**
		 * Can be called from another thread while run is in progress. Before run has created the
		 * client, only the request is aborted; after that, the client is shut down too. The
		 * pending execute then throws, so the callback still receives requestDidFail rather than
		 * nothing.
		 */
		public void stopHttpRequest() {
				try {
					if (request != null) {
						request.abort();
					} 
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
					Log.v("Connection", "Aborted");
				} catch (Exception e) {
					e.printStackTrace();
				}

		} 
		
		/**
		 * It will handle the request stuff!
		 * 
		 */
		@SuppressWarnings("PMD")
		public void run() {
			
			// Runs on the worker thread each API method starts. Exactly one of requestDidFail or
			// requestDidSuccess is posted to the handler. Failure is posted when execute throws,
			// or when the body parses as neither a JSON object nor a JSON array. A fresh client is
			// built for each run and shut down before returning, so the launcher holds no
			// connection afterwards.
			HttpResponse response = null;
			try {
				httpClient = defaultHTTPClient();
				response = httpClient.execute(request);
				
				// Called before the body is read. An exception thrown here is kept in error, but
				// response is already set. The body is still parsed, and if it parses, the success
				// path runs and that error is never reported.
				didGetResponse(response);
			} catch (Exception e) {
				error = e;
			}
			
			// Only reached when execute threw, so error holds that exception. Each cleanup call
			// sits in its own try, so a failure in one still lets the next run and nothing escapes
			// the thread.
			if (response == null) {
			    //Error handling function
		        handler.post(new Runnable() {
		            public void run() {                
		                requestDidFail(error);
		            }
		        });
		        // Disconnect
		    	try {
		    		httpClient.getConnectionManager().closeExpiredConnections();
		    	} catch (Exception e){
		    	}
		    	// Close client connection
		    	try {
		    		httpClient.getConnectionManager().shutdown();
		    	} catch (Exception e){
		    	}
				return;
			}
			
			
			String answer = null;
			HttpEntity httpEntity = response.getEntity();
			try {
				try {
					answer = convertStreamToString(httpEntity.getContent());
				} catch(Exception e){
					// Keep the first failure: an exception from didGetResponse outranks a later
					// read error.
					if(error == null){
						error = e;
					}
				}
			}finally{
				try {
					// Runs even if the read failed, because the client belongs to this launcher
					// alone and nothing else will release it.
					httpEntity.consumeContent();
					httpClient.getConnectionManager().closeExpiredConnections();
					httpClient.getConnectionManager().shutdown();
				} catch(Exception e){
					//TODO: not a big issue (i) (lower priority item)
					e.printStackTrace();
				}
			}
			
		
			//lets try to make a json object;
			try {
				// Object first, then array. A null answer makes both constructors throw, which
				// leaves both fields null and selects the failure branch below.
				jsonObject = new JSONObject(answer);
			} catch (Exception e) {
				try {
					jsonArray =  new JSONArray(answer);
				} catch (Exception e1) {
					if(error == null){
						error = e1;
					}
				}
			}
			
			// jsonObject and jsonArray are fields that are never reset, so each launcher is meant
			// to run only once.
			if (jsonObject != null){
				//Success handling function
				handler.post(new Runnable() {
					public void run() {
						requestDidSuccess(jsonObject);
					}
				});		
				
			}else if (jsonArray != null){
				//Success handling function
				handler.post(new Runnable() {
					public void run() {
						requestDidSuccess(jsonArray);
					}
				});		
			}else{		
				//Error handling function
				handler.post(new Runnable() {
					public void run() {
						requestDidFail(error);
					}
				});
			}
			
		}
	
		
	
		/**
		 * didgetResponse - in case we need the response
		 */
		protected void didGetResponse(HttpResponse response) {
		}
		
		
		/**
		 * Error handling function
		 */
		@SuppressWarnings("unchecked")
		public void requestDidFail(Exception error) {
			// callback must not be null; every API method passes a Listener, and sendDeviceToken
			// passes a no-op one.
			callback.requestDidFail(error);
		}
		
		/**
		 * Success handling function ...
		 */
		@SuppressWarnings("unchecked")
		public void requestDidSuccess(JSONObject jsonObject) {	
			try {
				
				// getString throws when "message" is absent; that is caught, and requestDidFinish
				// is still called below. A non-empty message is shown as an alert only while the
				// tab activity is active.
				String message = jsonObject.getString("message");	
		    	//Make sure the application is in the foreground and the activity has focus...
				if (HCTabActivity.isApplicationActive() && HCTabActivity.getInstance() != null && message != null && message.length() > 0){
					//Setup value for message:
					if (HCTabActivity.getInstance() != null)
						HCUtils.getAlertDialog(HCTabActivity.getInstance(), null, message, null).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Runs on the handler's thread, after any alert dialog has been shown.
			callback.requestDidFinish(jsonObject);
		}

		/**
		 * Success handling function ...
		 */
		@SuppressWarnings("unchecked")
		public void requestDidSuccess(JSONArray jsonArray) {
			callback.requestDidFinish(jsonArray);
		}
	}
	
	/*
	 * Receives the results of the server requests.
	 */
	public static class Listener {
	
		/**
		 * No-op defaults: subclasses override only the callbacks they need. RequestLauncher calls
		 * these on the handler's thread.
		 */
		public void requestDidFinish(JSONObject json) {
		}
		
		public void requestDidFinish(JSONArray json) {
		}
		
		public void requestDidFail(Exception error) {
		}
	}
		
	public void loginToYoutube(final String login, final String password, final Listener listener) {
		new Thread(new Runnable() {
			public void run() {
				
				//The ClientLogin response holds SID, LSID and Auth lines; the Auth value is the one kept.
				
				String url = "https://www.google.com/accounts/ClientLogin";
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();		
				postParameters.add(new BasicNameValuePair("accountType", "HOSTED_OR_GOOGLE"));
				postParameters.add(new BasicNameValuePair("service", "youtube"));
				postParameters.add(new BasicNameValuePair("source", "app-server.example-iphone-1.0"));
				postParameters.add(new BasicNameValuePair("Email", login));
				postParameters.add(new BasicNameValuePair("Passwd", password));	
				
				HttpPost httpPost = new HttpPost(url);	
				
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					Log.e("TEST","bad error");
				}
		        
		        HttpParams params = new BasicHttpParams();
		        int timeoutConnection = 10000;
		        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		        int timeoutSocket = 10000;
		        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		        
		        org.apache.http.client.HttpClient client = new DefaultHttpClient(params);
		        HttpResponse response = null;
		        try {
					response = client.execute(httpPost);
				} catch (Exception e1) {
				}
				String answer = null;
				try {
					// When execute failed, response is null. The resulting exception is swallowed
					// here and answer stays null, which leads to requestDidFail(null).
					answer = convertStreamToString(response.getEntity().getContent());
				}catch (Exception e) {
					
				}
				Log.d("HighlightCam", "response received = " + (answer != null));
				final String finalAnswer = answer;
				
				// Failure is reported with a null exception, so listeners must not assume a
				// non-null argument.
				if (finalAnswer == null ) {
	   	    			handler.post(new Runnable() {
	   	    			public void run() {
	   	    				listener.requestDidFail(null);
	   	    			}});
	   	    			client.getConnectionManager().shutdown();
	   	    		} else {
						handler.post(new Runnable() {
							public void run() {
			   	    			// 5 is the length of "Auth=", so the stored value runs from just
			   	    			// after it to the end of the body. convertStreamToString ends
			   	    			// every line with a newline, so the value keeps a trailing
			   	    			// newline. For example, a body of SID=a, then Auth=b on the next
			   	    			// line, stores b plus a newline.
			   	    			if (finalAnswer.contains("Auth=")) {
				   	    			final JSONObject json = new JSONObject();
				   	    			try {
										json.put("Auth", finalAnswer.substring(finalAnswer.indexOf("Auth=") + 5));
									} catch (JSONException e) {		
									}
									try {
										json.put("login", login);
										json.put("password", password);
									} catch (JSONException e1) {
									}
									handler.post(new Runnable() {
										public void run() {
											listener.requestDidFinish(json);
										}
			   						});
					   	    		} else {
					   	    			handler.post(new Runnable() {
					   	    				public void run() {
					   	    					listener.requestDidFail(null);
					   	    				}
					   	   			});
					   	    		}
	   	    				}
	   						
	   					});
			   	     client.getConnectionManager().shutdown();
	   	    	}	       			
			}
		}).start();
	}
	
	public void refreshMixiTokens(final String clientId, final String clientSecret, final String accessToken, final String refreshToken, final Listener listener) {
		new Thread(new Runnable() {
			public void run() {
				
				//POST Example
				
				//POST https://secure.mixi-platform.com/2/token HTTP/1.1
				//Authorization: OAuth [ACCESS_TOKEN]
				//User-Agent: [HTTP_USER_AGENT] mixi-[PLATFORM]-SDK/1.6
				//Accept-Encoding: gzip
				// 
				//grant_type=refresh_token
				//&client_id=[API_KEY]
				//&client_secret=[CONSUMER_KEY]
				//&refresh_token=[REFRESH_TOKEN]
				
				String url = "https://secure.mixi-platform.com/2/token";
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();		
				postParameters.add(new BasicNameValuePair("grant_type", "refresh_token"));
				postParameters.add(new BasicNameValuePair("client_id", clientId));
				postParameters.add(new BasicNameValuePair("client_secret", clientSecret));
				postParameters.add(new BasicNameValuePair("refresh_token", refreshToken));
				
				HttpPost httpPost = new HttpPost(url);	
				
				// The User-Agent appends the SDK marker to the platform's http.agent system
				// property.
				org.apache.http.Header[] headers = new org.apache.http.Header[] {
									new BasicHeader("Authorization", "OAuth " + accessToken),
									new BasicHeader("User-Agent",System.getProperties().getProperty("http.agent") + " mixi-Android-SDK/1.6"),
									new BasicHeader("Accept-Encoding", "gzip")
									};

				httpPost.setHeaders(headers);
				
				
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					Log.e("TEST","bad error");
				}
		        
		        HttpParams params = new BasicHttpParams();
		        int timeoutConnection = 10000;
		        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		        int timeoutSocket = 10000;
		        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		        
		        org.apache.http.client.HttpClient client = new DefaultHttpClient(params);
		        HttpResponse response = null;
		        try {
					response = client.execute(httpPost);
				} catch (Exception e1) {
				}
				String answer = null;
				try {
					// As in loginToYoutube, a failed execute leaves answer null and ends in
					// requestDidFail(null).
					answer = convertStreamToString(response.getEntity().getContent());
				}catch (Exception e) {
					
				}
				Log.d("HighlightCam", "response received = " + (answer != null));
				final String finalAnswer = answer;
				
				if (finalAnswer == null ) {
	   	    			handler.post(new Runnable() {
	   	    			public void run() {
	   	    				listener.requestDidFail(null);
	   	    			}});
	   	    			client.getConnectionManager().shutdown();
	   	    		} else {
						handler.post(new Runnable() {
							public void run() {
	   	    				}
	   						
	   					});
			   	     client.getConnectionManager().shutdown();
	   	    	}	       			
			}
		}).start();
	}

	/**
	 * Reads line by line and appends a newline to each line. Carriage-return line endings
	 * therefore come out as plain newlines, and non-empty output always ends in a newline: "a",
	 * CR, LF, "b" comes back as "a", LF, "b", LF. Decoding uses the platform default charset. A
	 * read error returns whatever was read so far, and the stream is always closed.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return sb.toString();
	}
	
	// //////////////////////////////////////////////////////////////////////
	// Methods to get member values
    /**
     * @return the sessionCookie
     */
	public String getSessionCookie() {
		return sessionCookie;
	}
	
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	
	//Return user password
	public String getUserPassword(){
		return userPassword;
	}
	
	/**
	 * @return the bucket string
	 */
	public String getBucketString() {
		return bucketString;
	}
    
    /**
     * getUserAgentHeader - creates the user agent header sent with server requests, of the form:
     * HighlightCam <version> code:<code> (<device>; android OS <release>; <language>_<country>)
     */
    private BasicHeader getUserAgentHeader() {
    	// Assumes HCSettings.getInstance(null) returns an instance. Every request builder calls
    	// this on the caller's thread, so a null here throws before any worker thread starts.
    	String versionName = HCSettings.getInstance(null).getVersionString();
    	String deviceVersionCode = HCSettings.getInstance(null).getVersionCode() + "";
    	
		String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(); 		
    	// Sent under the header name HTTP_USER_AGENT, so it sits beside a User-Agent header rather
    	// than replacing one.
    	BasicHeader userAgentHeader = new BasicHeader("HTTP_USER_AGENT", "HighlightCam " + versionName + " code:" + deviceVersionCode + " (" + Build.DEVICE + "; android OS " + Build.VERSION.RELEASE + "; " + locale + ")");
    	return userAgentHeader;
    }
	
}
