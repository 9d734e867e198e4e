/*
 * Wraps Apache HttpClient calls for uploads and downloads. Uploads post, on a caller-supplied
 * client, a multipart body whose single "datafile" part holds a string, a file or a sized stream.
 * Downloads create a new client per call and use getSSLClient only when the URL is https and
 * useSSL is set. Any status other than 200 becomes an IOException; getRequestExErr builds that
 * message from download-error headers through makeDownLoadError.
 */
package ta.smestorageg.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpRequest {

	/**
	 * Sets a 5000 ms connect timeout on the client's own params, so it stays in effect for later
	 * requests on the same client. The response is neither read nor returned.
	 */
	public static void doContentsUpload(HttpClient client,String URL,String contents) throws IOException{
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
		HttpPost httppost = new HttpPost(URL);

		MultipartEntity mpEntity = new MultipartEntity(); 
		mpEntity.addPart("datafile", new StringBody(contents));
		httppost.setEntity(mpEntity);
		client.execute(httppost);
	}
	
	public static void doSingleFileUpload(HttpClient client,String URL,String filePath) throws IOException{
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
		HttpPost httppost = new HttpPost(URL);
	
		MultipartEntity mpEntity = new MultipartEntity(); 
		// The part's MIME type comes from Utils.getFileMime for the path.
		String dataType = Utils.getFileMime(filePath);
		mpEntity.addPart("datafile", new FileBody(new File(filePath),dataType));
		httppost.setEntity(mpEntity);
		client.execute(httppost);
	}

	
	/**
	 * On 200 the entity stream is handed back open and the caller must close it. Any other status
	 * becomes the exception from makeDownLoadError, carrying the code403 or code503 text.
	 */
	public static InputStream getRequestExErr(String URL,String code403,String code503) throws Exception{
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(URL);
		HttpResponse resp = client.execute(request);
		if(resp.getStatusLine().getStatusCode()==200){
			return resp.getEntity().getContent();
		}
		else{
			throw makeDownLoadError(resp, code403, code503);
		}
	}
	
	/**
	 * Builds an HTTP/1.1 client with a UTF-8 content charset and Expect: 100-continue turned off;
	 * ThreadSafeClientConnManager lets several threads share it. http maps to port 80, and https
	 * to 443 with the default SSL socket factory.
	 */
	public static DefaultHttpClient getSSLClient(){
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		params.setBooleanParameter("http.protocol.expect-continue", false);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(manager, params);		
	}
	
	public static void doSingleFileUpload(HttpClient client,String URL,InputStream is,String filename,String contentType,long dataLen) throws IOException{
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
		HttpPost httppost = new HttpPost(URL);
	
		MultipartEntity mpEntity = new MultipartEntity(); 
		mpEntity.addPart("datafile", new InputStreamKnownSizeBody(is,dataLen,contentType,filename));
		httppost.setEntity(mpEntity);
		client.execute(httppost);	
	}
	
	/**
	 * Looks for "SSL" anywhere in the message or class name, ignoring case. An
	 * SSLHandshakeException matches through its class name even when its message is null.
	 */
	public static boolean isSSLError(Exception e) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(e.getMessage()).append(e.getClass().getName());
			return sb.toString().toUpperCase().contains("SSL");
		} catch (Exception _e) {
			return false;
		}
	}	
	
	public static byte[] getRequestBytesPOST(String URL,String postBody,boolean useSSL) throws IOException {
		DefaultHttpClient client = null;
		// The SSL client needs both conditions; an https URL with useSSL false goes through a
		// default DefaultHttpClient.
		if (URL.toUpperCase().startsWith("HTTPS://") && useSSL) {
			client = getSSLClient();
		} else
			client = new DefaultHttpClient();

		HttpPost httppost = new HttpPost(URL);
		httppost.setHeader("Content-Type",
				"application/x-www-form-urlencoded");

		StringEntity postBodyEntity = new StringEntity(postBody);
		httppost.setEntity(postBodyEntity);

		HttpResponse resp = client.execute(httppost);
		// Any status other than 200 throws an IOException whose message is just the code, for
		// example "404".
		if (resp.getStatusLine().getStatusCode() == 200)
		{
			InputStream stream=resp.getEntity().getContent();
			byte[] data=FileUtils.readStream(stream);
			stream.close();
			return data;
		}
		else
			throw new IOException(resp.getStatusLine().getStatusCode()+"");
	}

	public static byte[] getRequestBytes(String URL,boolean useSSL) throws IOException{
		InputStream actual = getRequestBytesEx(URL, useSSL);
		byte[] data=FileUtils.readStream(actual);
		actual.close();
		return data;
	}	
	
	/**
	 * Turns a GET-style URL into a POST: the query string becomes the form-encoded body and is
	 * removed from the URL. A URL ending in path?a=1&b=2 is posted to the same path with body
	 * a=1&b=2, and a URL without a query is posted with no body.
	 */
	public static InputStream getRequestBytesEx(String URL,boolean useSSL) throws IOException{
			DefaultHttpClient client = null;
			
			if(URL.toUpperCase().startsWith("HTTPS://") && useSSL ){
				client = getSSLClient();
			}
			else client = new DefaultHttpClient();
			
			URL urlo=new URL(URL);
			String postBody = urlo.getQuery();
			// getAuthority keeps any user info and port, so only the query and fragment are
			// dropped.
			URL = urlo.getProtocol()+"://"+urlo.getAuthority()+urlo.getPath();

			HttpPost httppost = new HttpPost(URL);
			httppost.setHeader("Content-Type","application/x-www-form-urlencoded");
			
			if(postBody!=null){
				StringEntity postBodyEntity = new StringEntity(postBody);  
				httppost.setEntity(postBodyEntity);
			}
			HttpResponse resp = client.execute(httppost);
			// On success the open entity stream is returned; getRequestBytes reads it fully and
			// closes it.
			if(resp.getStatusLine().getStatusCode()==200){
				return resp.getEntity().getContent();
			}
			else throw new IOException(resp.getStatusLine().getStatusCode()+"");
	}
	
	/**
	 * Prefers X-PROVIDER-DOWNLOAD-ERROR and looks at X-SME-DOWNLOAD-ERROR only when that value is
	 * empty. The chosen value is Base64-decoded and appended to code403; with no usable message,
	 * code503 is used alone.
	 */
	static Exception makeDownLoadError(HttpResponse resp,String code403,String code503){
		String _error=null;
		
		try {
			//first check for provider error
			_error=resp.getFirstHeader("X-PROVIDER-DOWNLOAD-ERROR").getValue();
			
			if(_error==null || _error.length()<=0){
				_error=resp.getFirstHeader("X-SME-DOWNLOAD-ERROR").getValue();
				if(_error!=null && _error.length()>0){
					_error=new String(Base64.decode(_error.getBytes()));
				}				
				else _error=null;
			}
			else _error=new String(Base64.decode(_error.getBytes()));
			
			if(_error==null){
				return new IOException(code503);
			}
			else return new IOException(code403+" "+_error);
			
		} catch (Exception e) {
		}
		// Reached when reading or decoding a header throws, for instance when getFirstHeader finds
		// no such header and returns null. The message is then only the status code.
		return new IOException(resp.getStatusLine().getStatusCode()+"");
	}
}
