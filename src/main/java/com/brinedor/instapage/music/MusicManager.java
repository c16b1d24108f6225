/*
 * Holds app-wide music state behind a lazily created singleton: a history of recently used songs
 * stored as JSON in a file cache, a memory cache of artwork bitmaps, and an upload of a local MP3
 * with its details. Construction loads the history first. saveUserMusic then changes it only in
 * memory until saveAblumStylesToDataFile writes it back. Artwork requests check the memory cache
 * and otherwise read the image in a background task that fills the cache. onDistory empties the
 * bitmap cache, cancels the upload handle and drops the singleton.
 */
package com.brinedor.instapage.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.brinedor.instapage.Constants;
import com.brinedor.instapage.InstaPageApplication;
import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.SongMetadataReader;
import com.brinedor.instapage.Utils.file.ObjectSerializer;
import com.brinedor.instapage.common.AsyncHttpRequestCallBack;
import com.brinedor.instapage.profile.UserManager;
import com.brinedor.json.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicManager {
    
    private static final String TAG = "MusicManager_TAG";
    /**
     * Created on first use by getMusicCache from the application context.
     */
    private MusicFileCache musicCache;
    private ArrayList<BTMusicModel> localizationArray ; //历史音乐的缓存 数组
    
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile MusicManager instance = null;
    public static MusicManager getInstance()
    {
    	if (instance == null) {
    		synchronized (MusicManager.class) {
				if (instance == null) {
					instance = new MusicManager();
				}
			}
		}
    	
    	return instance;
    }
 
    private Context mContext;
    
    private final static int LOCAL_ARRAY_MAX = 10; //历史记忆音乐的数量 
    
    /**
     * Each new object reloads the history from the file cache, so the singleton sees what was last
     * saved.
     */
    public MusicManager()
    {
    	initMemCache();
    	initLocalizationArray();
    }
    
    /**
     * When nothing is cached or the JSON fails to parse, this starts an empty list, so
     * localizationArray is non-null after construction.
     */
    public void initLocalizationArray(){
    	unArchiveMyAblumInfos();
    	if (localizationArray == null) {
    		localizationArray = new ArrayList<BTMusicModel>(LOCAL_ARRAY_MAX);
		}
    }
    
    
    /**
     * 返回本地 的音乐缓存信息
     * @return
     */
    public ArrayList<BTMusicModel> getAllLocalMusicInfo(){
    	  // Returns the live history list, so callers that change it change the history itself.
    	  if (localizationArray != null ) {
    		  return localizationArray;
    	  }
    	  return null;
    }
    
    //return sigetton 
    public MusicFileCache getMusicCache(){
    	if (musicCache ==null) {
			musicCache = new MusicFileCache(InstaPageApplication.getContext(), "musics");
		}
    	
    	return musicCache;
    }
    
    
    /**
     * Only the in-memory list changes; a save is needed to keep this state in the file.
     */
    public void restAllMusicStatus(){
    	if (localizationArray != null && localizationArray.size() > 0) {
    		for (int i = 0; i < localizationArray.size(); i++) {
    			BTMusicModel btMusicModel = localizationArray .get(i);
    			btMusicModel.playerStatus = BTMuiscPlayStatus.BTMuiscPlayStatusStop;
			}
		}
    }
    
    //音乐缓存
    public void saveAblumStylesToDataFile(){
    	// An empty history is not written, so emptying the list in memory leaves the last saved
    	// copy in the file. The key matches the one unArchiveMyAblumInfos reads.
    	if (localizationArray != null && localizationArray.size() > 0) {
    		if (getMusicCache() != null) {
    			
    			try {
    				Gson gson = new Gson();
    				String gsonString = gson.toJson(localizationArray);
    				getMusicCache().put("historyMusic", gsonString , new ObjectSerializer());
				} catch (Exception ex) {
					Log.e(TAG, TAG + "saveAblumStylesToDataFile error:" + ex.toString());
				}
			}
		}
    }
    
    
    
    
    /**
     * Gives null for an empty name, a missing entry or a cache error, which is logged.
     */
    private Object deserializeAblumCacheObject(String cacheName) {
 		
 		Object value = null;
 		if(cacheName == null || cacheName.length() == 0){
 			return value;
 		}
 		
 		try{
 			if(getMusicCache() != null){
 				value = getMusicCache().get(cacheName , new ObjectSerializer());
 			}
 			
 		}catch(Exception ex){
 			Log.v(TAG, TAG + "deserializeAblumCacheObject error:" + ex.toString());
 		}
 		if(value == null){
 			Log.v(TAG, TAG + "deserializeAblumCacheObject is null");
 		}
 		
 		return value;
 	}
    
    
    
 private static final String khistoryMusicnfoFileName = "historyMusic";//历史音乐的缓存key 
 private void unArchiveMyAblumInfos() {
	 
		 Object value = deserializeAblumCacheObject(khistoryMusicnfoFileName);
 		if(value != null && value != null){
 			
 			try{
 				// The cached value is the JSON written by saveAblumStylesToDataFile; bad JSON is
 				// logged and leaves localizationArray as it was, null on first load.
 				String gsonString = (String )value;
 				Log.v(TAG, TAG + "unarchive gsonString:" + gsonString);
 				
 				Gson gson = new Gson();    
 				localizationArray  = gson.fromJson(gsonString, new TypeToken<List<BTMusicModel>>() { }.getType());
 				if(localizationArray != null){
 					Log.v(TAG, TAG + "unarchive modelArray size:" + localizationArray.size());
 				}

 			}catch(JsonSyntaxException ex){
 				Log.v(TAG, TAG + "unarchive error:" + ex.toString());
 			}
 		}
 	}
    
    

	/**
	 * Moves a song to the front of the history, matching by music URL regardless of case. A match
	 * is removed and the given model goes in at index 0 in its place. A new song first drops the
	 * last entry when the list is full: with 10 entries, index 9 goes before the insert. A null
	 * model, or a null history (searchIsExist gives -2), throws NullPointerException.
	 */
	public void saveUserMusic(BTMusicModel btMusicModel) { //保存对应的音乐
		//先判断是否存在
		if (btMusicModel != null) {
			String musicUrl = btMusicModel.musicUrl;
			int searchIndex = searchIsExist(musicUrl);
			if (searchIndex >= 0) { //存在的直接把对应的删除 然后 插入第一个
				localizationArray.remove(searchIndex);
				localizationArray.add(0,btMusicModel);
			}else if(searchIndex == -1){ //不存在于本地 直接插入
				if (localizationArray.size() >= LOCAL_ARRAY_MAX) {
					localizationArray.remove(localizationArray.size() - 1);
				}
				localizationArray.add(0, btMusicModel);
			} else {
				throw new NullPointerException("localizationArray is null");
			}
		}else {
			throw new NullPointerException("btMusicModel is null");
		}
	}
	/**
	 * 
	 * @param musicUrl
	 * @return -1表示不存在 >=0表示存在
	 */
	public int searchIsExist(String musicUrl){
		// Gives -2 when the history list is null.
		if (localizationArray != null ) {
			for (int i = 0; i < localizationArray.size(); i++) {
				BTMusicModel btMusicModel = localizationArray.get(i);
				if (btMusicModel.musicUrl.equalsIgnoreCase(musicUrl)) {
					return i;
				}
			}
			return -1;
		}
		return -2;
	}

	
	/**
	 * Upload result toasts use this context, so it must be set before an upload finishes.
	 */
	public void setContext(Context context)
	{
		mContext = context;
	}

	// 图片缓存逻辑	
	final static int MEM_CACHE_DEFAULT_SIZE = 10*1024*1024;
	
	private LruCache<String, Bitmap> memCache; 
	
	
	private void initMemCache(){
	        // sizeOf makes the limit count bitmap bytes rather than entries: 10*1024*1024 =
	        // 10485760 bytes, past which the least recently used bitmaps are evicted.
	        memCache = new LruCache<String, Bitmap>(MEM_CACHE_DEFAULT_SIZE){
	   
	            @Override
	            protected int sizeOf(String key, Bitmap value) {
	                return value.getByteCount();
	            }
	        };
	}

	public Bitmap getBitmapFromMem(String id){
        return memCache != null ? memCache.get(id) : null;

	}


	public void putBitmapToMem(String id,Bitmap bm){
        if(memCache != null){
       	 memCache.put(id, bm);
        }
	}

	/**
	 * 清除缓存
	 */
	public void clearCache(){
		if (memCache != null) {
			memCache.evictAll();
		}
		// Since only the constructor creates the cache, getBitmapFromMem and putBitmapToMem do
		// nothing on this object from here on.
		memCache = null;
	}
	
	/**
	 * 释放image缓存单例 、数据请求线程 、缓存
	 */
	public void onDistory(){
		clearCache();
		
		cancelClientRequest();
		
		// The next getInstance builds a new object with a fresh cache and a reloaded history.
		instance = null;
	}
	
	/**
	 * 取消 数据请求连接
	 */
	public void cancelClientRequest(){
		
		if(UpLoadClient.getClient() != null && 
				UpLoadClient.getHandle() != null){
			
			UpLoadClient.getHandle().cancel(true);
		}
		
	}
	
	/**
	 * 音乐文件上传
	 * @param jsonObj
	 * @param callBack 
	 */
	public void upLoadMusicFileAttr(JSONObject jsonObj, final AsyncHttpRequestCallBack.UpLoadMusicCall callBack){
		
		// Copies id, song name, album name and local path from the JSON into form fields, and
		// attaches the file at that path as music.mp3 only if it exists and its lowercased name
		// contains ".mp3". Errors while attaching are printed and the request still goes out
		// without the file.
		RequestParams rParams = new RequestParams();
		
		//数据
		rParams.put("mid", JsonUtil.getJSONInteger(jsonObj, "mid"));
		rParams.put("songName", JsonUtil.getJSONValue(jsonObj, "songName"));
		rParams.put("ablumName", JsonUtil.getJSONValue(jsonObj, "ablumName"));
		rParams.put("musicUrl", JsonUtil.getJSONValue(jsonObj, "musicUrl"));
		
		String  fileName  = JsonUtil.getJSONValue(jsonObj, "musicUrl");
		
		File file = new File(fileName);
		if(file != null && file.exists() && file.getName().toLowerCase().contains(".mp3")){
			try {
				
				rParams.put("music", "music.mp3",file);
				
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		UpLoadClient.getClient().addHeader("device-id", UserManager.getUUID());
		// Timeout is 20000 ms.
		UpLoadClient.getClient().setTimeout(20000);
		UpLoadClient.post(Constants.UPLOAD_MUSIC, rParams, new AsyncHttpResponseHandler() {

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				
				// Percent is bytesWritten / totalSize × 100, truncated: 512 of 2048 bytes gives
				// 25.
				double nP = bytesWritten * 1.0/totalSize * 100;
				int nNowPercent = (int) nP;
				
				if(callBack!= null){
					callBack.requestProgress(nNowPercent);
				}
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				// Only HTTP 200 is handled here; other success codes reach neither the callback
				// nor a toast.
				if (statusCode == HttpStatus.SC_OK) {
					boolean isGetData = false;
					
					String musicUrl = "";

					try {
						String result = new String(responseBody);
						JSONObject json = new JSONObject(result);
						
						int status = JsonUtil.getJSONInteger(json, "status");
						
						// Status 1 means success and gives the stored URL from data.url. Any other
						// status, or a body that is not JSON, reports false with an empty URL.
						if(status == 1){
							isGetData = true;
							
							JSONObject data = JsonUtil.getJSONObject(json, "data");
							
							musicUrl  = JsonUtil.getJSONValue(data, "url");
							
							Toast.makeText(mContext, R.string.upload_successfully, Toast.LENGTH_SHORT).show();
						}else{
							
							isGetData = false;
							Toast.makeText(mContext, R.string.upload_failed, Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if(callBack != null){
						callBack.requestCompleted(isGetData, musicUrl);
					}
					
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
				if(callBack != null){
					callBack.requestCompleted(false, "");;
				}
				Toast.makeText(mContext, R.string.upload_failed, Toast.LENGTH_LONG).show();
			}
			
		});
	}
	
	
	/**
	 * Keyed by the song id as text; on a miss a LocalMusicTask reads the artwork off the main
	 * thread and caches it.
	 */
	public void requestLocalBitmap(Context context,int id,int albumId,ImageView icon_artwork_small ){
		
		Bitmap bitmap = getBitmapFromMem(String.valueOf(id));
		if(bitmap != null){
			Log.i("musicdebug", "image exists in memory");
			icon_artwork_small.setImageBitmap(bitmap);
		}else{
			LocalMusicTask localTask = new LocalMusicTask(context  ,id, albumId,icon_artwork_small);
	        localTask.execute();
		}
	}
	public class LocalMusicTask extends AsyncTask<Void, Void, Bitmap>{


		private Context taskContext;
		private int id;
		private int albumId;
		private ImageView imageView;
		
		public LocalMusicTask(){
			
		}
		public LocalMusicTask(Context context ,int id,int albumId,ImageView imageView){
			 this.taskContext=context;
			 this.id = id;
			 this.albumId = albumId;
			 this.imageView = imageView;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			if(taskContext==null)
         		this.cancel(true);
             SongMetadataReader metaDataReader=new SongMetadataReader();
            // Cached before returning so later requests for this id are served from memory.
            Bitmap bitmap =  metaDataReader.getArtwork(taskContext, id, albumId, true);
            if (bitmap != null) {
            	MusicManager.this.putBitmapToMem(String.valueOf(id), bitmap);
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// The image is set only if the view's tag still holds this song's Integer id, so a
			// recycled row now showing another song keeps its own image; callers must set that tag
			// before requesting.
			Object tagObj = imageView.getTag();
			if (tagObj instanceof Integer) {
				Integer integer = (Integer) tagObj;
				if (imageView.getTag() != null && integer == id) {
					 imageView.setImageBitmap(result);
				}
			}
			
			 super.onPostExecute(result);
		}
	}
	
}
