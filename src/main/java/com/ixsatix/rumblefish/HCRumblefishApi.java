/*
 * Wraps a remote music search service's HTTP API and downloads song samples. searchForType builds
 * a GET URL from a search type, path parameters and query options, and runs the request on a new
 * thread. It parses the JSON array reply into song, album, license or name lists and posts the
 * list to an HCRumblefishApiListener through a Handler. downloadSampleForSong streams a song's
 * sample to a local file on its own thread. Two sets of media IDs, guarded by the instance lock,
 * let each new download stop any earlier ones at their next chunk.
 */
package com.ixsatix.rumblefish;

import android.net.Uri;
import android.os.Handler;

import com.ixsatix.rumblefish.models.HCAlbumData;
import com.ixsatix.rumblefish.models.HCLicenseData;
import com.ixsatix.rumblefish.models.HCSongData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results and failures reach listeners through the Handler. Sample download progress is the one
 * exception: it is reported from the worker thread.
 */
public class HCRumblefishApi {
	
	/**
	 * The URL has this scheme and host, and a path that starts with SERVER_API followed by the
	 * search type.
	 */
	private static final String SERVER_SCHEME = "http";
	private static final String SERVER_API = "/v1/";
	private static final String SERVER_HOST = "search.rumblefish.com";

	/**
	 * Created lazily by getInstance.
	 */
	private static HCRumblefishApi instance = null;
	
	/**
	 * Search types become the path segment right after SERVER_API. The song, playlist, license,
	 * genre and artist values also decide how the reply is parsed.
	 */
	public static final String kRumblefishSearchTypeArtist = "artist";
	public static final String kRumblefishSearchTypeGenreList = "genre";
	public static final String kRumblefishSearchTypeLicense = "license";
	public static final String kRumblefishSearchTypePlaylist = "playlist";
	public static final String kRumblefishSearchTypeSong = "song";
	
	/**
	 * Parameter keys are used as path segments in pairs, as "/key/value".
	 */
	public static final String kRumblefishSearchParamArtistGenre = "genre";
	
	public static final String kRumblefishSearchParamLicenseRate = "rate";
	public static final String kRumblefishSearchParamLicenseRegion = "region";
	public static final String kRumblefishSearchParamLicenseRights = "rights";
	public static final String kRumblefishSearchParamLicenseTerm = "term";
	public static final String kRumblefishSearchParamLicenseType = "type";
	
	public static final String kRumblefishSearchParamPlaylistDescription = "description";
	public static final String kRumblefishSearchParamPlaylistName = "name";
	public static final String kRumblefishSearchParamPlaylistType = "type";
	public static final String kRumblefishSearchParamPlaylistUsername = "username";
	
	public static final String kRumblefishSearchParamSongAlbum = "album";
	public static final String kRumblefishSearchParamSongAll = "all";
	public static final String kRumblefishSearchParamSongArtist = "artist";
	public static final String kRumblefishSearchParamSongCatalog = "catalog";
	public static final String kRumblefishSearchParamSongDuration = "duration";
	public static final String kRumblefishSearchParamSongGenre = "genre";
	public static final String kRumblefishSearchParamSongKeyword = "keyword";
	public static final String kRumblefishSearchParamSongLicenseTypeId = "license_type_id";
	public static final String kRumblefishSearchParamSongMediaId = "media_id";
	public static final String kRumblefishSearchParamSongProject = "project";
	public static final String kRumblefishSearchParamSongRegion = "region";
	public static final String kRumblefishSearchParamSongSampleDuration = "sample_duration";
	public static final String kRumblefishSearchParamSongTags = "tags";
	public static final String kRumblefishSearchParamSongTerms = "terms";
	public static final String kRumblefishSearchParamSongTitle = "title";
	
	/**
	 * Option keys become URL query parameters. The genre list ignores them.
	 */
	public static final String kRumblefishSearchOptionLimit = "limit";
	public static final String kRumblefishSearchOptionMode = "mode";
	public static final String kRumblefishSearchOptionOffset = "offset";
	public static final String kRumblefishSearchOptionType = "type";
	
	public static final String kRumblefishOptionModeInexact = "inexact";
	public static final String kRumblefishOptionTypeField = "field";
	
	public static final String kRumblefishPlaylistTypeAlbum = "album";
	public static final String kRumblefishPlaylistTypeEditorial = "editorial";
	public static final String kRumblefishPlaylistTypeUserGenerated = "usergenerated";
	
	/**
	 * Handler() binds to the Looper of the thread that constructs this object, so callbacks run on
	 * that thread. It fails on a thread without a Looper.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Media IDs of running sample downloads, read and written under the instance lock.
	 */
	private HashSet<String> downloadingIDS = new HashSet<String>();
	/**
	 * Media IDs whose download loop should stop. The loop removes an ID once it has acted on it.
	 */
	private HashSet<String> downloadsToCancel = new HashSet<String>();
	
	/**
	 * Lazy and unsynchronized. The constructor is public, so other instances can exist, each with
	 * its own sets and Handler.
	 */
	public static final HCRumblefishApi getInstance() {
		if (instance == null) {
			instance = new HCRumblefishApi();
		}
		return instance;
	}
	
	public HCRumblefishApi()
	{
	}

	/**
	 * Returns the live set, so the caller sees later changes.
	 */
	public HashSet<String> getDownloadingIDS() {
		return downloadingIDS;
	}

	/**
	 * Flags every running download for cancellation and empties the running set. The worker
	 * threads only notice on their next chunk read.
	 */
	public synchronized void cancelAllDownloads()
	{
		downloadsToCancel.addAll( downloadingIDS );
		downloadingIDS.clear();
	}
	
	/**
	 * Returns at once; the copy runs on a new thread. On success the listener gets didDownload,
	 * and on cancellation or an I/O error it gets didFail, both via the Handler.
	 */
	public void downloadSampleForSong( final HCSongData song, final HCRumblefishDownloadingListener listener )
	{
		// Starting a download stops all earlier ones, so only the newest keeps writing.
		cancelAllDownloads();
		Thread thread = new Thread( new Runnable() {
			@Override
			public void run()
			{
				HttpClient httpclient = null;
				FileOutputStream fos = null;
				HttpURLConnection c = null;
				InputStream is = null;
				Exception exception = null;
				try
				{
					synchronized( HCRumblefishApi.this ) { downloadingIDS.add( song.mediaIDString ); }
					String link = song.sampleLink;
					if( !link.contains("http://") && !link.contains("https://") )
					{
						link = "http://" + link;
					}
					URL url = new URL(link);
					c = (HttpURLConnection) url.openConnection();
					c.setRequestMethod( "GET" );
					c.setDoOutput(false);
					c.connect();
					
					// FileOutputStream truncates any existing file at the song's sample path.
					File file = new File( song.sampleFilePath() );
					
					fos = new FileOutputStream( file );
					is = c.getInputStream();
					
					// getContentLength returns -1 when the length is unknown. Progress is then
					// never reported.
					int total = c.getContentLength();
					int offset = 0;
					
					byte[] buffer = new byte[1024];
					int len1 = 0;
					// read returns -1 at end of stream, which ends the loop.
					while ((len1 = is.read(buffer)) > 0) {
						// Checked under the lock before each chunk of up to 1024 bytes is written.
						synchronized( HCRumblefishApi.this ) {
						if( downloadsToCancel.contains( song.mediaIDString ) )
						{
							// Closes and deletes the partial file and consumes the cancel flag.
							// The exception it records makes the listener get didFail instead of
							// didDownload.
							fos.close();
							file.delete();
							downloadsToCancel.remove(song.mediaIDString);
							exception = new Exception( "canceled" );
							break;
						}
						}
						fos.write(buffer, 0, len1);
						// For example, total 5000 and offset 2048 gives 2048*100/5000 = 40
						// percent, with integer division. The int product offset*100 stays exact
						// only while offset is below about 21 million bytes.
						offset += len1;
						// progress is reported from the download thread
						if( total > 0 )
							listener.updateProgress( song, offset * 100 / total );
					}
				}
				catch (final MalformedURLException e)
				{
					exception = e;
				}
				catch (final IOException e)
				{
					exception = e;
				}
				finally
				{
					// Resources are released whatever the outcome. Close errors are ignored, and
					// closing fos again after the cancel path does nothing.
					if( fos != null )
					{
						try
						{
							fos.close();
						}
						catch (IOException e)
						{
						}
					}
					if( is != null )
					{
						try
						{
							is.close();
						}
						catch (IOException e)
						{
						}
					}
					if( c != null )
					{
						c.disconnect();
					}
					if( httpclient != null )
					{
						httpclient.getConnectionManager().shutdown();
					}
				}
				// The ID is removed before the listener is told, so getDownloadingIDS no longer
				// lists the song when the callback runs.
				synchronized( HCRumblefishApi.this ) { downloadingIDS.remove( song.mediaIDString ); }
				if( exception != null )
				{
					onFail( exception );
				}
				else
				{
					onSuccess();
				}
			}
			private void onFail( final Exception e )
			{
				handler.post( new Runnable() {
					public void run()
					{
						listener.didFail(e);
					}
				});
			}
			private void onSuccess()
			{
				handler.post( new Runnable() {
					public void run()
					{
						listener.didDownload(song);
					}
				});
			}
		} );
		thread.start();
	}
    
    /**
     * Returns at once. The listener gets exactly one callback, chosen by the search type, or
     * didFailed. For example, type song with params {artist: A, genre: G} and options {limit: 20}
     * gives the path /v1/song/artist/A/genre/G with query limit=20. Pairs follow the map's
     * iteration order.
     */
    public void searchForType( final String kRumblefishSearchType, Map<String, String> params, Map<String, String> options, final HCRumblefishApiListener target)
    {
    	
    	String path = SERVER_API + kRumblefishSearchType;
    	
    	 Uri.Builder builder = new Uri.Builder();
         builder.scheme( SERVER_SCHEME )
                     .authority(SERVER_HOST);
         // The genre list URL is only the prefix plus "genre". Params and options are ignored.
         if( ! kRumblefishSearchType.equals( kRumblefishSearchTypeGenreList ) )
         {
         	if( params != null )
         	{
         		for (String key: params.keySet())
         		{
         			// Each value is joined to the path as given.
         			path += "/" + key + "/" + params.get( key );
         		}
         	}
         	builder.path(path);
         	
 			if( options != null )
 			{
 				for (String key: options.keySet())
 				{
 					String value = options.get( key );
 					builder.appendQueryParameter(key, value);
 				} 
 			}
 			
         } else {
        	 builder.path(path);
        }
        final Uri uri = builder.build();
    	// The request is built on the caller's thread and executed on the worker thread.
    	final HttpGet request = new HttpGet( uri.toString() );
    	
    	Thread thread = new Thread( new Runnable() {
			@SuppressWarnings("null")
			@Override
			public void run()
			{
				Exception exception = null;
				JSONArray resultJSONArray = null;
				HttpClient httpclient = null;
				try
				{
					HttpParams httpParameters = new BasicHttpParams();
					// Connecting and each socket read give up after 10 seconds.
					HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				    HttpConnectionParams.setSoTimeout(httpParameters, 10000);
					httpclient = new DefaultHttpClient(httpParameters);
					HttpResponse response = httpclient.execute(request);
					HttpEntity entity = response.getEntity();
					// The whole body is read into a string and must parse as a JSON array. A
					// network error, a timeout or a non-array body all go to onFail.
					resultJSONArray = new JSONArray( convertStreamToString( entity.getContent() ) ); 
				}
				catch (final Exception e)
				{
					exception = e;
				}
				if( exception != null )
				{
					onFail( exception );
				}
				else
				{
					// The search type chooses the parser and the listener method.
					if( kRumblefishSearchType.equals( kRumblefishSearchTypeSong ) )
					{
						final ArrayList<HCSongData> songsArray = new ArrayList<HCSongData>();
						for( int i=0; i < resultJSONArray.length(); i++ )
						{
							JSONObject songJSONObject;
							try
							{
								songJSONObject = resultJSONArray.getJSONObject(i);
								// An entry that is not an object is logged and skipped. Missing
								// fields inside an object do not skip it.
								songsArray.add( songDataFromJSONObject( songJSONObject ) );
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						handler.post( new Runnable() {
							@Override
							public void run()
							{
								target.didReceiveSongs( songsArray );
							}
						});
					} 
					else if( kRumblefishSearchType.equals( kRumblefishSearchTypePlaylist ) )
					{
						final ArrayList<HCAlbumData> albumsArray = new ArrayList<HCAlbumData>();
						for( int i=0; i < resultJSONArray.length(); i++ )
						{
							JSONObject objectJSONObject;
							try
							{
								objectJSONObject = resultJSONArray.getJSONObject(i);
								albumsArray.add( albumDataFromJSONObject( objectJSONObject ) );
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						handler.post( new Runnable() {
							@Override
							public void run()
							{
								target.didReceiveAlbums( albumsArray );
							}
						});
					}
					else if( kRumblefishSearchType.equals( kRumblefishSearchTypeLicense ) )
					{
						final ArrayList<HCLicenseData> licensesArray = new ArrayList<HCLicenseData>();
						for( int i=0; i < resultJSONArray.length(); i++ )
						{
							JSONObject objectJSONObject;
							try
							{
								objectJSONObject = resultJSONArray.getJSONObject(i);
								licensesArray.add( licenseDataFromJSONObject( objectJSONObject ) );
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						handler.post( new Runnable() {
							@Override
							public void run()
							{
								target.didReceiveLicences( licensesArray );
							}
						});
					}
					else if( kRumblefishSearchType.equals( kRumblefishSearchTypeGenreList ) || kRumblefishSearchType.equals( kRumblefishSearchTypeArtist ) )
					{
						final ArrayList<String> namesArray = new ArrayList<String>();
						for( int i=0; i < resultJSONArray.length(); i++ )
						{
							String str = null;
							try
							{
								str = resultJSONArray.getString(i);
								namesArray.add( str );
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							
						}
						handler.post( new Runnable() {
							@Override
							public void run()
							{
								target.didReceiveNames( namesArray );
							}
						});
					}
					else
					{
						// Any other search type, after a successful request, gets an empty names
						// list.
						handler.post( new Runnable() {
							@Override
							public void run()
							{
								target.didReceiveNames( new ArrayList<String>() );
							}
						});
					}
				}
				// Runs after the result or failure is posted, and frees the client's connections.
				httpclient.getConnectionManager().shutdown();
			}
			private void onFail( final Exception e )
			{
				handler.post( new Runnable() {
					public void run()
					{
						target.didFailed(e);
					}
				});
			}
			
		} );
    	thread.start();
    }
    
    /**
     * Each field is read in its own try, so a missing or wrongly typed field is logged and keeps
     * its default while the rest are still filled.
     */
    private HCSongData songDataFromJSONObject( JSONObject objectJSONObject )
    {
    	HCSongData song = new HCSongData();
    	try
    	{
			song.titleString = objectJSONObject.getString("title");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			song.artist = objectJSONObject.getString("artist");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			song.album = objectJSONObject.getString("album");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			song.genre = objectJSONObject.getString("genre");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			song.sampleLink = objectJSONObject.getString("sample_url");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			song.sampleDuration = objectJSONObject.getInt("sample_duration");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			song.songDuration = objectJSONObject.getInt("duration");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			song.yearNumber = objectJSONObject.getInt("year");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			song.mediaIDString = objectJSONObject.getString("media_id");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			song.artistIDString = objectJSONObject.getString("artist_id");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	return song;
    }
    
    private HCAlbumData albumDataFromJSONObject( JSONObject objectJSONObject )
    {
    	HCAlbumData album = new HCAlbumData();
    	try
    	{
			album.titleString = objectJSONObject.getString("title");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			album.descriptionString = objectJSONObject.getString("description");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			album.typeString = objectJSONObject.getString("type");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			album.userName = objectJSONObject.getString("username");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			// If any entry in "songs" fails to parse, the exception leaves this block before
			// album.songsArray is assigned. No songs are set in that case.
			JSONArray songsJSONArray = objectJSONObject.getJSONArray("songs");
			ArrayList<HCSongData> songsArray = new ArrayList<HCSongData>();
			for( int i=0; i < songsJSONArray.length(); i++ )
			{
				JSONObject songJSONObject = songsJSONArray.getJSONObject(i);
				HCSongData song = songDataFromJSONObject( songJSONObject );
				songsArray.add( song );
			}
			album.songsArray = songsArray;
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			String dateString = objectJSONObject.getString("updated_on");
			// The pattern reads weekday and month abbreviations, the day, 24-hour time and a
			// four-digit year. Locale.US makes the English names match whatever the device locale
			// is. The date is interpreted in the default time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);
			album.updatedDate = formatter.parse( dateString );
		}
    	catch (ParseException e)
    	{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    	
    	return album;
    }
    
    /**
     * Like the song parser, each field is read on its own, and a failure leaves that field at its
     * default.
     */
    private HCLicenseData licenseDataFromJSONObject( JSONObject objectJSONObject )
    {
    	HCLicenseData license = new HCLicenseData();
    	try
    	{
			license.rateString = objectJSONObject.getString("rate");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			license.rights = objectJSONObject.getString("rights");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			license.licenseType = objectJSONObject.getString("region");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			license.licenseType = objectJSONObject.getString("type");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			license.term = objectJSONObject.getString("term");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	try
    	{
			license.licenseTypeID = objectJSONObject.getInt("license_type_id");
		}
    	catch (JSONException e)
    	{
			e.printStackTrace();
		}
    	
    	return license;
    }
    
    private String convertStreamToString(InputStream is) {
        /*
         * To convert the InputStream to String we use the BufferedReader.readLine()
         * method. We iterate until the BufferedReader return null which means
         * there's no more data to read. Each line will appended to a StringBuilder
         * and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        // Each line gets "\n" appended, so non-empty output ends with a newline. InputStreamReader
        // uses the platform default charset. A read error is swallowed and the text read so far is
        // returned.
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (Exception e) {
        } finally {
            try {
                // The stream is closed whether reading succeeded or not.
                is.close();
            } catch (Exception e) {
            }
        }
        return sb.toString();
    }

}
