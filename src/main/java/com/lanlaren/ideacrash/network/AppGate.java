/*
 * Sends the app's HTTP calls to one configurable server and downloads avatar images into folders
 * on external storage. getInstance() builds the shared pooled client that post() and the static
 * get() both use, so it must run before either of them. callApi() and its wrappers turn an API
 * name into a POST on that server and wrap the outcome in an AppGateResult. Avatar downloads go
 * through downloadResource(), which uses its own client per call, resumes a partial ".dl" file in
 * ranged 5 MiB requests, renames it when complete and records it in the image cache table. A
 * static map keyed by folder and user stops two downloads of the same file from running together.
 */
package com.lanlaren.ideacrash.network;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.lanlaren.ideacrash.bitmap.util.CacheDatabaseHelper;
import com.lanlaren.ideacrash.bitmap.util.ImageCacheTable;
import com.sugardating.application10.ApplicationInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppGate {

	/**
	 * Receives the bytes written so far and the total length during avatar downloads; the total
	 * can be negative when the server reports no length.
	 */
	public static interface ProgressListener{
		void onLoading(long readed,long total);
	}
	
    static final String TAG = "AppGate";
    
    private static final String default_url = "http://203.0.113.10:7788";

    /**
     * Set by setUrl; while null, getUrl falls back to default_url.
     */
    private static String url;
    
    /**
     * Shared pooled client, null until getInstance() first runs; post() and get() call it without
     * checking.
     */
    static HttpClient client = null;

    /**
     * Computed once when the class loads, from the external storage directory at that moment.
     */
    public final static String ROOT_FOLDER = Environment.getExternalStorageDirectory().toString() + "/tmpfile/";

    public final static String AVATAR_FOLDER = ROOT_FOLDER + "avatar/";
    public final static String LARGE_AVATAR_FOLDER = AVATAR_FOLDER +"large/";
    public final static String THUMB_AVATAR_FOLDER = AVATAR_FOLDER +"thumb/";
    public final static String USER_FOLDER = ROOT_FOLDER+"user/";
    public final static String TMEP_FOLDER = ROOT_FOLDER+"temp/";
    
    public final static String IMAGE_CACHE_DIR = "thumbs";
    
    public final static String VOICE_FOLDER = ROOT_FOLDER + "voice/";

    private AppGate() {

    }

    public static String getUrl() {
    	return url !=null?url:default_url;
    }

    public static void setUrl(String url) {
    	AppGate.url = url;
    }

    public static String getLargeImageUrl() {
        return getUrl() + "/largeImage/";
    }

    public static String getThumbnailUrl() {
        return getUrl() + "/thumbnail/";
    }

    static AppGate instance = null;

    /**
     * Lazily builds the single instance and the shared client. It allows up to 20 pooled
     * connections in total and per route, with 60-second connect, pool-wait and read timeouts, and
     * registers only plain http on port 80.
     */
    public static AppGate getInstance() {

        if (instance == null) {
            instance = new AppGate();
            
            BasicHttpParams httpConnectionParams = new BasicHttpParams();

            int maxConnection = 20;

            int connectionTimeout = 60 * 1000;

            int socketTimeout = 60 * 1000;
            
            ConnManagerParams.setMaxTotalConnections(httpConnectionParams,
                    maxConnection);
            ConnManagerParams.setTimeout(httpConnectionParams, connectionTimeout);
            ConnPerRouteBean connPerRoute = new ConnPerRouteBean(maxConnection);
            ConnManagerParams.setMaxConnectionsPerRoute(httpConnectionParams, connPerRoute);

            HttpConnectionParams.setConnectionTimeout(httpConnectionParams, connectionTimeout);
            HttpConnectionParams.setSoTimeout(httpConnectionParams, socketTimeout);

            
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                    httpConnectionParams, schemeRegistry);
            client = new DefaultHttpClient(manager, httpConnectionParams);
        }
        return instance;
    }

    /**
     * Picks the body from what is given. With files, it builds a multipart body with one file part
     * per key of files, where each value is a local path, plus data as a UTF-8 part named "json".
     * With only data, it sends a form body with a single "json" field. With neither, it sends an
     * empty POST. A listener wraps only the multipart body.
     */
    public AppGateResult post(String url, JSONObject data, JSONObject files,WrapHttpEntity.ProgressListener listener,String saveFilePath) {

        AppGateResult result = new AppGateResult();
        try {

            HttpPost request = new HttpPost(url);


            if (files != null) {
                Iterator<String> it = files.keys();

                MultipartEntity reqEntity = new MultipartEntity();

                while (it.hasNext()) {
                    String key = it.next();
                    String filePath = files.optString(key);
                    FileBody fb = new FileBody(new File(filePath));
                    reqEntity.addPart(key, fb);
                }
                if (data != null) {
                    StringBody body = new StringBody(data.toString(),
	                            Charset.forName("UTF-8"));
	                reqEntity.addPart("json", body);
                }
                
                if(listener!=null){
                	request.setEntity(new WrapHttpEntity(reqEntity, listener));
                }else{
                	request.setEntity(reqEntity);
                }
            } else if (data != null) {

                List<NameValuePair> postData = new ArrayList<NameValuePair>();
                postData.add(new BasicNameValuePair("json", data.toString()));
                HttpEntity entity = new UrlEncodedFormEntity(postData, HTTP.UTF_8);
                request.setEntity(entity);
               
            }

            HttpResponse response = client.execute(request);
            if (HttpStatus.SC_OK == response.getStatusLine()
                    .getStatusCode()) {

                // On 200, the body is either streamed into saveFilePath and reported as success
                // through an empty JSON object, or parsed and handed to setData, which decides
                // success from its "err" field.
                if(saveFilePath!=null){
                	try (InputStream in = response.getEntity().getContent();
                            OutputStream out = new FileOutputStream(saveFilePath)) {
                        byte[] b = new byte[512];
                        int realReaded = 0;
                        while((realReaded=in.read(b))>0){
                        	out.write(b, 0, realReaded);
                        }
                    }
                    result.setData(new JSONObject());
                }else{
                	String json = EntityUtils.toString(response.getEntity(),
                            HTTP.UTF_8);
                    result.setData(new JSONObject(json));
                }
               

            } else {
                // Any status other than 200 becomes a server exception carrying the raw response
                // body.
                int errorCode = response.getStatusLine()
                        .getStatusCode();
                String json = EntityUtils.toString(response.getEntity(),
                        HTTP.UTF_8);
                result.setServerException(errorCode, json);
            }
        } catch (Exception e) {
            // Any thrown exception, including a 200 body that is not valid JSON, is reported as a
            // network exception with its message.
            Log.e(TAG, Log.getStackTraceString(e));
            result.setNetworkException(e.getMessage());
        }
        return result;
    }

    public AppGateResult callApi(String api, JSONObject data) {
        return callApi(api, data, null,null,null);
    }

    /**
     * Builds the endpoint as server base, a slash and the API name; for example, "register" gives
     * getUrl() + "/register".
     */
    private AppGateResult callApi(String api, JSONObject data, JSONObject files,WrapHttpEntity.ProgressListener listener,String saveFilePath) {

        return post(getUrl() + "/" + api,
                data, files,listener,saveFilePath);
    }

    /**
     * userJson goes in the "json" part and each avatars entry becomes a file part, so this is
     * always multipart when avatars is non-null.
     */
    public AppGateResult register(JSONObject userJson, JSONObject avatars) {
        return callApi("register", userJson, avatars,null,null);
    }

    public AppGateResult updateProfile(JSONObject json) {
        return callApi("updateUserProfile", json);
    }

    /**
     * Sends only file parts, with no "json" part.
     */
    public AppGateResult commitImages(JSONObject files,WrapHttpEntity.ProgressListener listener) {
        return callApi("addAvatar", null, files,listener,null);
    }

    public AppGateResult commitImages2(JSONObject json, JSONObject files,WrapHttpEntity.ProgressListener listener) {
        return callApi("addAvatar", json, files,listener,null);
    }

    /**
     * Shards the cache by the user's first character: user "abc" is stored under
     * THUMB_AVATAR_FOLDER + "a/" and fetched from getThumbnailUrl() + "abc". An empty user throws
     * here, because charAt(0) runs outside any catch.
     */
    public static String getThumbAvatar(String user,ProgressListener listener) {
    	String folder = THUMB_AVATAR_FOLDER+user.charAt(0)+"/";
        String url = getThumbnailUrl() + user;
        return downloadResource(user,ImageCacheTable.TYPE_THUMB,folder,url,listener);
    }

    public static String getLargeAvatar(String user,ProgressListener listener) {
    	String folder = LARGE_AVATAR_FOLDER+user.charAt(0)+"/";
        String url = getLargeImageUrl() + user;
        return downloadResource(user,ImageCacheTable.TYPE_LARGE,folder,url,listener);
    }

    public static boolean isSdAvailable() {
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * 5 * 1024 * 1024 = 5242880 bytes requested per ranged request.
     */
    private final static int DOWNLOAD_BLOCK = 1024*1024*5;
    
    /**
     * Keys of downloads in progress, formed as folder path plus user and touched only under the
     * AppGate.class lock. Thumb and large use different folders, so both sizes of one user can
     * download at once.
     */
    private static Map<String,String> mapBeing = new HashMap<String, String>();
    
    /**
     * Returns the local file path. It returns null when storage is not mounted, the same key is
     * already downloading, the name would leave the folder, the server answers other than 200 or
     * 206, or anything throws.
     */
    private static String downloadResource(String user,int type,String folderPath,String url,ProgressListener listener) {
    	if(!isSdAvailable())
    		return null;
    	
        FileOutputStream fout = null;
        HttpClient httpClient = null;
        boolean owner = false;
        try {

        	// Only one download per folder+user key runs at a time; a second caller gets null at
        	// once rather than waiting. The finally block removes the key only for the caller that
        	// put it, including on that caller's early returns.
        	synchronized (AppGate.class) {
        		if(mapBeing.containsKey(folderPath+user)){
        			return null;
        		}
        		mapBeing.put(folderPath+user, "b");
        		owner = true;
			}
        	
        	File folder = new File(folderPath);
        	if(!folder.exists()){
        		folder.mkdirs();
        	}
            File avatarFile = new File(folder, user);
            // Canonical paths reject a user that resolves outside the folder or into a subfolder,
            // such as a name containing "../" or a separator; checking the ".dl" name too keeps
            // the temp file beside it.
            if (!isDirectChild(folder, avatarFile) || !isDirectChild(folder, new File(folder, user + ".dl"))) {
                Log.w(TAG, "downloadResource() - invalid file name: " + user);
                return null;
            }
            // The final name appears only after a completed rename, so if it exists the download
            // is done and no request is made.
            if (avatarFile.exists()) {
                return avatarFile.toString();
            } else {
            	File temp = new File(folder,user+".dl");
            	if(!temp.exists())
            		temp.createNewFile();
                // Append mode keeps bytes from an earlier interrupted run, and start =
                // temp.length() resumes at the next byte after them.
                fout = new FileOutputStream(temp,true);
                Log.d(TAG,"downloadResource("+user+") - " +url);
                
                Log.i(TAG, "Resume to download "+temp.toString());
                long start = temp.length();
                httpClient = new DefaultHttpClient();

                // append to the partial ".dl" file in ranged blocks until the whole resource is there
                while(true){
                	Log.i(TAG, "Downloading "+start+"-"+(start+DOWNLOAD_BLOCK-1));
                	HttpUriRequest req = new HttpGet(url);
                	// For example, start 0 asks for "bytes=0-5242879"; once those bytes arrive,
                	// start is 5242880 and the next request asks for "bytes=5242880-10485759".
                	req.addHeader("Range", "bytes="+start+"-"+(start+DOWNLOAD_BLOCK-1));
                    HttpResponse response = httpClient.execute(req);
                    Log.i(TAG, "StatusLine(): "+response.getStatusLine().toString());
                    
                    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                    		|| response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT){
                    	if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && start > 0){
                    		// The server ignored Range and sends the whole body, so the partial
                    		// file starts again from byte 0.
                    		fout.close();
                    		fout = new FileOutputStream(temp);
                    		start = 0;
                    	}
                        InputStream inputStream = response.getEntity().getContent();
                        // For a 206, the entity length covers only this block, so the total is
                        // taken from Content-Range when it matches; "bytes 0-5242879/12000000"
                        // gives a total of 12000000.
                        long totalLength = response.getEntity().getContentLength();
                        Header range = response.getFirstHeader("Content-Range");
                        if(range!=null){
                        	String value = range.getValue();
                        	Log.i(TAG,"Content-Range: "+range);
                        	Pattern p = Pattern.compile("bytes\\s(\\d+)-(\\d+)/(\\d+)");
                			Matcher m = p.matcher(value);
                			if(m.matches()){
                				totalLength = Integer.parseInt(m.group(3));
                			}
                        }
                        
                        byte[] b = new byte[1024];
                        int readedLength = 0;
                        
                        while((readedLength=inputStream.read(b))!=-1){
                            fout.write(b, 0, readedLength);
                            start += readedLength;
                            if(listener!=null){
                            	listener.onLoading(start, totalLength);
                            }
                        }
                        inputStream.close();

                        // With Content-Range, the loop ends once the bytes written reach the
                        // total; 5242880 < 12000000 asks for another block. Without it, the single
                        // response is taken as the whole file.
                        boolean done = false;
        				if(range!=null){
        					if(totalLength<=start){
        						done = true;
        					}
        				}else{
        					done = true;
        				}
        				
        				if(done){
        					fout.close();
        					fout = null;
        					break;
        				}
                    }else{
                    	// Any other status deletes the partial file, so the next attempt starts
                    	// from byte 0.
                    	fout.close();
                    	fout = null;
                    	temp.delete();
                        return null;
                    }
                }
                
                // The cache table row is written only after the file has its final name.
                temp.renameTo(avatarFile);
                updateImageCacheTable(user, type);
                Log.i(TAG,avatarFile + " donwloaded !!!!!!!!!");
                return avatarFile.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "downloadResource("+folderPath+user+") - "+ Log.getStackTraceString(e));
        }finally{
        	if(owner){
        	synchronized (AppGate.class) {
        		mapBeing.remove(folderPath+user);
			}
        	}
        	// Shutting down the client and closing any still-open stream here covers returns and
        	// exceptions from inside the loop.
        	if(httpClient != null){
        		httpClient.getConnectionManager().shutdown();
        	}
        	if(fout != null){
        	try {
        		fout.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
        	}
        }
        return null;
    }
    
    /**
     * Compares canonical forms, which resolve "..", "." and symbolic links. getCanonicalFile may
     * throw IOException, which the caller's catch turns into a null result.
     */
    private static boolean isDirectChild(File folder, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(folder.getCanonicalFile());
    }
    
    /**
     * Records the download with the current time in milliseconds and a keep time of 7 days.
     * Because (imageId, type) is unique, replaceOrThrow overwrites an earlier row for the same
     * image and size; an error is printed, and the database is closed either way.
     */
    private static void updateImageCacheTable(String user, int type) {
    	SQLiteDatabase db = new CacheDatabaseHelper(ApplicationInstance.getAppContext()).getWritableDatabase();
    	ContentValues cv = new ContentValues();
    	cv.put(ImageCacheTable.IMAGE_ID, user);
    	cv.put(ImageCacheTable.TYPE, type);
    	cv.put(ImageCacheTable.TIME, System.currentTimeMillis());
    	cv.put(ImageCacheTable.MAX_DAY, 7);
    	try {
    		db.replaceOrThrow(ImageCacheTable.TABLE_NAME, null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(db!=null){
				db.close();db = null;
			}
		}
	}

	/**
	 * Unlike post(), this returns a raw JSONObject. On 200 it is the parsed body, or an empty
	 * object after streaming to saveFilePath. On another status it is {"err": code, "data": body},
	 * and on an exception {"err": "exception", "data": message}.
	 */
	public static JSONObject get(String urlPath,String saveFilePath,WrapHttpEntity.ProgressListener listener) {
		JSONObject outputJson = null;
		try {

			HttpGet request = new HttpGet(urlPath);
			HttpResponse response = client.execute(request);
			
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				
				if(saveFilePath!=null){
					try (InputStream in = response.getEntity().getContent();
							OutputStream out = new FileOutputStream(saveFilePath)) {
						byte[] b = new byte[512];
						int realReaded = 0;
						while((realReaded=in.read(b))>0){
							out.write(b, 0, realReaded);
						}
					}
	                
	                outputJson = new JSONObject();
				}else{
					String content = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Log.i("API", content);
					
					outputJson = new JSONObject(content);
				}
				
			}else{
				outputJson = new JSONObject();
				outputJson.put("err", response.getStatusLine().getStatusCode());
				String content = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				outputJson.put("data", content);
			}
		} catch (Exception e) {
			e.printStackTrace();
			outputJson = new JSONObject();
			try {
				outputJson.put("err", "exception");
				outputJson.put("data", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return outputJson;
	}

}
