/*
 * Each get or binary call stores its url in fields and starts a new thread. That thread's run
 * performs a blocking GET, buffers the whole body and posts one Message to the handler, so the
 * calling thread never waits on the network.
 */
package com.quaravan.specialbanner;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one url on a thread of its own and hands the handler one message:
 * 1 with the Exception of a failed download, 2 with the body (a String after
 * get, an InputStream after binary).
 */
public class HttpConnection implements Runnable {

	/******************************************************************************************/
	/** PRIVATE VARIABLE **/

	private Handler _handler;
	private String _url;
	private boolean _binary;

	/****************************************************************************************/
	/** CONSTRUCTOR **/

	public HttpConnection(Handler handler) {
		this._handler = handler;
	}

	/****************************************************************************************/
	/** PUBLIC FUNCTION **/

	public void get(String url) {
		this._url = url;
		new Thread(this).start();
	}

	public void binary(String url) {
		this._url = url;
		this._binary = true;
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				// an error status throws here:
				InputStream stream = connection.getInputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = stream.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				stream.close();
			} finally {
				// Disconnects even when reading fails; the exception then reaches the outer catch
				// and becomes message 1.
				connection.disconnect();
			}
			// A binary body is wrapped in a ByteArrayInputStream so the receiver can still read it
			// after the connection is closed; a text body is decoded as UTF-8.
			Object obj = _binary ? new ByteArrayInputStream(body.toByteArray()) : body.toString("UTF-8");
			_handler.sendMessage(Message.obtain(_handler, 2, obj));
		} catch (Exception e) {
			// Catches every Exception, so a bad url, a 404 or a dropped connection all end as
			// message 1.
			_handler.sendMessage(Message.obtain(_handler, 1, e));
		}
	}
}
