/*
 * Runs a logged-in player's game-data requests against a remote server and hands each result back
 * to the caller's callback. Every public method first checks login through isCanSendRequest, then
 * queues a Handler on HttpThread. That handler stores the callback in a per-request field and
 * calls httpGET or httpPOST. Both helpers send the configured X-WRE headers and then call
 * requestCallback, which picks the stored callback by RequestType, invokes it and clears the
 * field. The four callback fields are the state shared between the queuing code and the request
 * code.
 */
package com.talviria.gameServer.gameData;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorGameServerData {
	
	private static final String TAG = "WarriorGameServerData";
	
	private static WarriorGameServerData m_Inst = null;
	/**
	 * Creates the instance on first call and returns that same object afterwards, so every caller
	 * shares the four callback fields.
	 */
	public static WarriorGameServerData getInstance()
	{
		if(m_Inst == null)
		{
			m_Inst = new WarriorGameServerData();
		}
		return m_Inst;
	}
	
	private WarriorGameServerDataUploadCallback m_WarriorGameServerUploadDataCallback;
	/**
	 * A null or empty data string fails synchronously with "1001", and a missing login fails with
	 * "1000". Otherwise the POST is queued and the result arrives later through requestCallback.
	 */
	public void uploadGameData(final String data, final WarriorGameServerDataUploadCallback callback)
	{
		if(data == null || data.isEmpty() )
		{
			if(WarriorGame.getInstance().getDebugMode())
				Log.e(TAG, "WarriorGameServer data is null, If you want to delete game data, please call deleteGameData");
			
			callback.onFailed("1001");
			return;
		}
		
		if(!isCanSendRequest())
		{
			callback.onFailed("1000");
			return;
		}
		// The callback is stored by the queued handler, just before its own request, so an early
		// rejection leaves any pending callback untouched and each upload answers its own caller.
		HttpThread.getInstance().addHandler(new Handler()
		{
			@Override
			public void action()
			{
				m_WarriorGameServerUploadDataCallback = callback;
				 // The body is a JSON object with exactly three string fields: uuid, appId and the
				 // caller's data passed through unchanged.
				 Map<String,String> body = new HashMap<String,String>();
				 body.put("uuid", WarriorGameServerLogin.getInstance().getUuid());
				 body.put("appId", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
				 body.put("data", data);
				 
				String json = JSON.toJSONString(body);
				httpPOST(WarriorGameServer.getInstance().getUploadGameDataUrl(), json, RequestType.UploadData);
			}
		});
	}
	
	private WarriorGameServerDataRequestCallback m_RequestServerGameDataCallback;
	/**
	 * On HTTP success the callback receives only the "data" field of the response JSON, as a
	 * string. A transport or status failure yields "1002".
	 */
	public void requestGameData(WarriorGameServerDataRequestCallback callback)
	{
		if(!isCanSendRequest())
		{
			callback.onFailed("1000");
			return;
		}
		
		HttpThread.getInstance().addHandler(new Handler()
		{
			@Override
			public void action()
			{
				m_RequestServerGameDataCallback = callback;
				if(WarriorGame.getInstance().getDebugMode())
					Log.e(TAG, "requestGameData 请求数据地址：" + WarriorGameServer.getInstance().getRequestGameDataUrl());
				httpGET(WarriorGameServer.getInstance().getRequestGameDataUrl(), RequestType.RequestData);
			}
		});
	}
	
	private WarriorGameServerDataDeleteCallback m_DeleteServerGameDataCallback;
	/**
	 * Success here means only that the server answered HTTP 200; the response body is logged but
	 * never inspected.
	 */
	public void deleteGameData(WarriorGameServerDataDeleteCallback callback)
	{
		if(!isCanSendRequest())
		{
			callback.onFailed("1000");
			return;
		}
		HttpThread.getInstance().addHandler(new Handler()
		{
			@Override
			public void action()
			{
				m_DeleteServerGameDataCallback = callback;
				if(WarriorGame.getInstance().getDebugMode())
					Log.e(TAG, "requestGameData 删除游戏服数据：" + WarriorGameServer.getInstance().getRequestGameDataUrl());
				
				httpGET(WarriorGameServer.getInstance().getClearGameDataUrl(), RequestType.DeleteData);
			}
		});
	}
	
	private WarriorGameServerModifyDiamondCallback m_ModifyDiamondCallback;
	/**
	 * The amount is appended straight to the end of the modify URL. For example, a num of -3
	 * produces that URL followed by "-3", so the URL must already end where the value belongs.
	 */
	public void modifyDiamondData(final int num, WarriorGameServerModifyDiamondCallback callback)
	{
		
		if(!isCanSendRequest())
		{
			callback.onFailed("1000");
			return;
		}
		HttpThread.getInstance().addHandler(new Handler()
		{
			@Override
			public void action()
			{
				m_ModifyDiamondCallback = callback;
				if(WarriorGame.getInstance().getDebugMode())
					Log.e(TAG, "requestGameData 修改钻石数量：" + WarriorGameServer.getInstance().getModifyDiamondUrl());
				
				httpGET(WarriorGameServer.getInstance().getModifyDiamondUrl() + num, RequestType.ModifyDiamond);
			}
		});
	}
	
	/**
	 * Login is the only precondition checked; the token and ids used later are read from the login
	 * singleton at request time.
	 */
	private boolean isCanSendRequest()
	{
		if(!WarriorGameServerLogin.getInstance().isLoginIn())
		{
			if(WarriorGame.getInstance().getDebugMode())
				Log.e(TAG, "WarriorGameServer not login in");
			
			return false;
		}
		return true;
	}
	
	/**
	 * isSuccess becomes true only when the server returns 200 and the whole body has been read.
	 * Any exception or other status leaves it false with an empty resultData. In every case
	 * requestCallback runs after the connection is closed, so the stored callback is always
	 * answered.
	 */
	private void httpGET(String url, RequestType type)
	{		
		boolean isSuccess = false;
		String resultData = "";
		HttpsURLConnection connection = null;
		try {  
			URL realUrl = new URL(url);  
			connection = (HttpsURLConnection)realUrl.openConnection();
			// GET 请求
			connection.setRequestMethod("GET");
			
			// 设置通用的请求属性  
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			connection.setRequestProperty("Content-Type", "application/json");
			
			connection.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
			connection.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
			connection.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
			connection.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
			connection.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());
			
			// Of the GET requests, only the game-data request sends USERID; delete and modify rely
			// on the token header alone.
			if(type == RequestType.RequestData)
			{
				// 请求GAMEDATA才需要该参数
				connection.setRequestProperty("USERID", WarriorGameServerLogin.getInstance().getUserId());
			}
			
			// 建立实际的连接
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.connect();  
			//处理响应流，必须与服务器响应流输出的编码一致
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {  
				InputStream is = connection.getInputStream();
				BufferedReader bf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;  
				StringBuffer result = new StringBuffer();  
				// readLine drops line breaks, so a multi-line response body is joined into a
				// single string before JSON parsing.
				while ((line = bf.readLine()) != null) {  
					result.append(line);  
				}  
				bf.close();
				isSuccess = true;
				resultData = result.toString();
				Log.d(TAG, "httpGET result : " + resultData);
				
			} else {  
				Log.d(TAG, "httpGET 访问url报错 : " + connection.getResponseCode());
			}  
		} catch (Exception e) {  
			Log.e(TAG, "httpGET" + e.getMessage());
		} finally {
			if(connection != null)
				connection.disconnect();
		}
		
		requestCallback(type, isSuccess, resultData);
	}
	
	/**
	 * Unlike httpGET, this starts from success and clears the flag on a non-200 status or an
	 * exception. A 200 response therefore reaches requestCallback with the body as read.
	 */
	private void httpPOST(String url, String json, RequestType type)
	{		
		boolean isSuccess = true;
		String resultData = "";
		HttpsURLConnection connection = null;
		try
		{
			URL realUrl = new URL(url);
			connection = (HttpsURLConnection)realUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
			connection.setRequestProperty("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
			connection.setRequestProperty("X-WRE-VERSION", WarriorGameServer.getInstance().getAppVersion());
			connection.setRequestProperty("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
			connection.setRequestProperty("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());
			
			OutputStream outputStream = connection.getOutputStream();
			// The JSON is encoded with the platform default charset, while the response is decoded
			// explicitly as UTF-8.
			outputStream.write(json.getBytes());
			outputStream.close();
			// Asking for the response code completes the request after the body stream has been
			// closed.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
			{
				InputStream is = connection.getInputStream();
				BufferedReader bf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;  
				StringBuffer result = new StringBuffer();  
				while ((line = bf.readLine()) != null) {  
					result.append(line);
				}  
				bf.close();
				resultData = result.toString();
			}  
			else
			{
				 Log.d(TAG, "httpPOST 失败! " + connection.getResponseCode());
				 isSuccess = false;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "httpPOST 失败: " + e.getMessage());
			isSuccess = false;
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
		
		requestCallback(type, isSuccess, resultData);
	}
	
	/**
	 * Called at the end of httpGET and httpPOST inside the queued handler's action. Each branch
	 * uses its own field, set by that same handler, and nulls it afterwards so a finished request
	 * keeps no reference to its caller.
	 */
	private void requestCallback(RequestType type, boolean isSuccess, String resultData)
	{
		switch (type)
		{
			case UploadData:
			{
				if(WarriorGame.getInstance().getDebugMode())
					Log.d(TAG, "发送游戏数据! isSuccess： " + isSuccess + "  result:" + resultData);
				
				if(isSuccess)
				{
					// An upload succeeds only if the HTTP call worked and the JSON "status" is the
					// string "200". Any other status passes the server's "errorCode" to onFailed,
					// and a transport failure gives "1002".
					JSONObject json = JSONObject.parseObject(resultData);
					 if (json.getString("status").equals("200"))
					 { 
						 m_WarriorGameServerUploadDataCallback.onSuccess();
					 }
					 else
					 { 
						 String errorCode = json.getString("errorCode");
						 m_WarriorGameServerUploadDataCallback.onFailed(errorCode);
					 }
				}
				else
				{
					m_WarriorGameServerUploadDataCallback.onFailed("1002");
				}
				m_WarriorGameServerUploadDataCallback = null;
				break;
			}
			case RequestData:
			{
				if(WarriorGame.getInstance().getDebugMode())
					Log.d(TAG, "请求数据! isSuccess： " + isSuccess + "  result:" + resultData);
				
				if(isSuccess)
				{
					// Only the "data" member is forwarded; fastjson's getString returns null when
					// that member is absent.
					String dataStr = JSON.parseObject(resultData).getString("data");
					m_RequestServerGameDataCallback.onSuccess(dataStr);
				}
				else
				{
					m_RequestServerGameDataCallback.onFailed("1002");
				}
				
				m_RequestServerGameDataCallback = null;
				break;
			}
			case DeleteData:
			{
				if(WarriorGame.getInstance().getDebugMode())
					Log.d(TAG, "删除数据! ： " + resultData);
				
				if(isSuccess)
				{
					m_DeleteServerGameDataCallback.onSuccess();
				}
				else
				{
					m_DeleteServerGameDataCallback.onFailed("1002");
				}
				
				m_DeleteServerGameDataCallback = null;
				break;
			}
			case ModifyDiamond:
			{
				if(WarriorGame.getInstance().getDebugMode())
					Log.d(TAG, "修改钻石数量 ： " + resultData);
				
				// As with delete, the outcome depends only on the HTTP status, and the response
				// body is just logged.
				if(isSuccess)
				{
					m_ModifyDiamondCallback.onSuccess();
				}
				else
				{
					m_ModifyDiamondCallback.onFailed("1002");
				}
				
				m_ModifyDiamondCallback = null;
				break;
			}
		}
	}

	  /**
	   * The request type selects which callback field requestCallback answers and, for GET
	   * requests, whether the USERID header is sent.
	   */
	  private enum RequestType {
		  UploadData,
		  RequestData,
		  DeleteData,
		  ModifyDiamond
	  }
}
