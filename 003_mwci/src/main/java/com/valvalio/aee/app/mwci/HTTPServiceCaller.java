package com.valvalio.aee.app.mwci;

import com.valvalio.aee.AEEExceptionProcessor;
import com.valvalio.aee.common.util.text.StrSubstitutor;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 调用HTTP形式的服务
 */
public class HTTPServiceCaller extends AbstractServiceCaller {
	/**
	 * 错误处理方法
	 * @param arg
	 * @param e
	 */
	public void onError(Object arg,Throwable e) {
		
	}
	
	/**
	 * 处理结果
	 * @param response
	 */
	public void handleResponse(HttpResponse response) {
		
	}
	/**
	 * 调用
	 */
	@Override
	public void callService(String svcUri,Object arg) {
		String uri = svcUri;
		// Substitution runs only when the URI holds ${; then arg must be a Map<String,String>, and
		// a null arg makes it throw.
		if(svcUri.indexOf("${") >= 0) {
			Map<String,String> vars = new HashMap<String,String>();
			@SuppressWarnings("unchecked")
			Map<String,String> argMap = (Map<String,String>)arg;
			vars.putAll(this.param);
			// Added after param, so a key in arg wins over the same key in param; its values are
			// URL-encoded, so any text gives a valid URI.
			for(Map.Entry<String,String> en : argMap.entrySet()) {
				vars.put(en.getKey(), en.getValue() == null ? null : URLEncoder.encode(en.getValue(), StandardCharsets.UTF_8));
			}
			uri = StrSubstitutor.replace(svcUri,vars);
		}
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(uri);
		HttpResponse response = null;
		try {
			// On failure, onError gets the original arg after AEEExceptionProcessor runs, and
			// handleResponse is skipped.
			response = httpClient.execute(httpGet);
			handleResponse(response);
		} catch (ClientProtocolException e) {
			AEEExceptionProcessor.process(e);
			onError(arg,e);
		} catch (IOException e) {
			AEEExceptionProcessor.process(e);
			onError(arg,e);
		} finally {
			// The client is made for this call alone, so its connections are closed with it.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
