/*
 * Fetches an XML listing of games, picks another game's banner, and slides that animated GIF
 * banner into a layout for a few seconds. The constructor requests the XML through HttpConnection.
 * handleMessage uses _status to tell whether a success payload is the XML string or the GIF
 * stream. XMLProcess either asks for a GIF download or reuses the saved file, and both paths end
 * in Show. Show builds the view, and InitAnimation and onAnimationEnd then step _bannerStatus
 * through slide-in, slide-out and Stop.
 */
package com.quaravan.specialbanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quaravan.kadvmanager.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Covers the deprecated Resources.getDrawable(int) call in Show.
 */
@SuppressWarnings("deprecation")
public class SpecialBanner extends Handler implements
		Animation.AnimationListener, View.OnClickListener {

	/******************************************************************************************/
	/** PRIVATE VARIABLE **/
	
	private String _xmlURL = "http://banners.example/newgames/newgames.xml";
	
	private Activity _activity;
	private RelativeLayout _root;
	private RelativeLayout _view;
	private GifDecoderView _imgView;
	private ImageView _imgClose;
	
	/**
	 * Decides how handleMessage casts a success payload: a String while XMLDownload, an
	 * InputStream while GIFDownload.
	 */
	private SpecialBannerStatus _status;
	
	/**
	 * Games whose hash equals this value are skipped in XMLProcess.
	 */
	private String _hash;
	/**
	 * Banner image address and click target, seeded from preferences and replaced by XMLProcess
	 * when the listing offers a different pair.
	 */
	private String _bannerURL;
	private String _url;
	private String _filename;
	/**
	 * Animation phase: 0 before slide-in, 1 after slide-in starts, 2 after slide-out starts, 3
	 * after a close tap.
	 */
	private int _bannerStatus;
	
	/****************************************************************************************/
	/** CONSTRUCTOR **/
	
	public SpecialBanner(Activity act, RelativeLayout root, String hashtag) {

		this._status = SpecialBannerStatus.None;
		
		// set data:
		this._activity = act;
		this._root = root;
		this._bannerStatus = 0;
		
		// create folder to save gif file:
		File folder = new File(Environment.getExternalStorageDirectory() + "/"
				+ _activity.getString(R.string.app_name));
		if (!folder.exists()) {
			folder.mkdir();
		}
		
		// store url to load banner:
		SharedPreferences shared = _activity.getSharedPreferences("AdvData",
				Context.MODE_PRIVATE);

		// Empty defaults on first run make any listed banner count as new in XMLProcess, so it is
		// downloaded.
		this._bannerURL = shared.getString("kBannerURL", "");
		this._url = shared.getString("kURL", "");
		this._hash = hashtag;

		// create file name:
		this._filename = "SpecialBanner.gif";

		// download xml:
		this._status = SpecialBannerStatus.XMLDownload;
		// _status is set before the request so the reply is parsed as XML.
		HttpConnection task = new HttpConnection(this);
		task.get(this._xmlURL);
	}

	/*************************************************************************************/
	/** OVERRIDE FUNCTION **/

	@Override
	public void handleMessage(Message message) {
		Log.d("SpecialBannerLog", this._status.toString() + " - " + message.what);
		switch (message.what) {
		// A failure only logs, so no banner appears and _status stays as it was.
		case 1: {
			// download failed:
			Exception e = (Exception) message.obj;
			e.printStackTrace();
			break;
		}

		case 2: {
			// if download is xml:
			if (this._status == SpecialBannerStatus.XMLDownload) {
				// analysis data:
				String xmlstring = (String) message.obj;
				XMLProcess(xmlstring);
				break;
			} else if (this._status == SpecialBannerStatus.GIFDownload) {
				// download completed:
				InputStream stream = (InputStream) message.obj;
				
				// save resource to sdcard
				try {
					SharedPreferences shared = _activity.getSharedPreferences(
							"AdvData", Context.MODE_PRIVATE);
					// Every banner is saved under the same name, so a new download overwrites the
					// previous GIF.
					String path = Environment.getExternalStorageDirectory()
							+ "/" + _activity.getString(R.string.app_name) + "/"
							+ _filename;
					FileOutputStream output = new FileOutputStream(path);
					int bufferSize = 1024;
					byte[] buffer = new byte[bufferSize];
					int len = 0;
					try {
						// Copies 1024 bytes at a time until read returns -1.
						while ((len = stream.read(buffer)) != -1) {
							output.write(buffer, 0, len);
						}
					} finally {
						// Both streams are closed even if a read or write fails; the exception
						// then reaches the outer catch and Show is skipped.
						output.close();
						stream.close();
					}
					// show banner:
					Show();
					// save our url to download banner:
					shared.edit().putString("kBannerURL", _bannerURL).commit();
					// The pair is stored only after the file is written and Show returns, so a
					// failed copy leaves the old pair and the next run treats the banner as new
					// again.
					shared.edit().putString("kURL", _url).commit();
				} catch (Exception e) {
					Log.d("SpecialBannerLog", "err: " + e.toString());
				}
			}
			break;
		}

		default:
			break;
		}
	}

	/****************************************************************************************/
	/** PUBLIC FUNCTION **/

	public void Stop() {
		// Returns at once when no banner is shown, so repeated calls do nothing.
		if (_view != null) {
			if (_imgView != null) {
				_imgView.stopRendering();
			}
			_view.removeAllViews();
			_root.removeView(_view);
			_imgView = null;
			_imgClose = null;
			_view = null;
		}
	}

	/****************************************************************************************/
	/** PRIVATE FUNCTION **/

	private void XMLProcess(String xmlstring) {
		// analyse string from download task:
		int startIndex = xmlstring.indexOf("<android>");
		// Adding 10, the length of the closing tag, moves the end past it; for
		// "<x><android>ab</android>" start is 3 and end is 24, so the substring is the whole
		// element.
		int endIndex = xmlstring.indexOf("</android>") + 10;
		if (startIndex < 0 || endIndex < startIndex) {
			// no android part (or an error page): nothing to show
			return;
		}
		String androidXml = xmlstring.substring(startIndex, endIndex);

		// xml parser:
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(androidXml));
			int eventType = xpp.getEventType();
			// These values are not cleared between games, so a game lacking a field keeps the
			// previous game's value.
			String hash = "";
			String banner = "";
			String url = "";
			String name = "";
			boolean isNewGifFile = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// The start tag's name tells the following TEXT event which field it fills.
				if (eventType == XmlPullParser.START_TAG) {
					// get start tag:
					name = xpp.getName();

				} else if (eventType == XmlPullParser.END_TAG) {
					// get end tag:
					name = xpp.getName();
					if (name.equalsIgnoreCase("game")) {
						// A game with this app's own hash is passed over, and parsing goes on to
						// the next entry.
						if (hash.equalsIgnoreCase(this._hash)) {
							// same hash as this app: skip this game
						} else {
							// check banner is new or old
							if (_bannerURL.equalsIgnoreCase(banner)	&& _url.equalsIgnoreCase(url)) {
								// this banner already loaded:
								isNewGifFile = false;
								// This break leaves the parse loop, so the first game from another
								// app decides, whether its banner is new or not.
								break;
							} else {
								// this is new banner:
								_bannerURL = banner;
								_url = url;
								isNewGifFile = true;
								break;
							}
						}
					}else if(name.equalsIgnoreCase("game2")){
						// check banner is new or old
						if (_bannerURL.equalsIgnoreCase(banner)	&& _url.equalsIgnoreCase(url)) {
							// this banner already loaded:
							isNewGifFile = false;
							
						} else {
							// this is new banner:
							_bannerURL = banner;
							_url = url;
							isNewGifFile = true;
							
						}
					}
					// Clearing the name keeps whitespace text after an end tag from overwriting a
					// field.
					name = "";

				} else if (eventType == XmlPullParser.TEXT) {
					// get data:
					if (name.equalsIgnoreCase("hash")) {
						// get hash value:
						hash = xpp.getText();
					} else if (name.equalsIgnoreCase("url")) {
						// get url value:
						url = xpp.getText();
					} else if (name.equalsIgnoreCase("banner")) {
						// get banner value:
						banner = xpp.getText();
					}
					// Only the first TEXT event after a start tag is taken as the value.
					name = "";

				}
				eventType = xpp.next();
			}
			// check this is new xml or not:
			if (isNewGifFile) {
				// download gif:
				this._status = SpecialBannerStatus.GIFDownload;
				// Preferences are updated in handleMessage once the file is on disk.
				HttpConnection task = new HttpConnection(this);
				task.binary(this._bannerURL);
			} else {
				// Nothing new: Show reuses the saved file, or downloads it if the file is gone.
				this._status = SpecialBannerStatus.None;
				Show();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A FileNotFoundException thrown here is an IOException, so XMLProcess's catch handles it.
	 */
	private void Show() throws FileNotFoundException {

		// create file path with path and gif file name:
		String path = Environment.getExternalStorageDirectory() + "/"
				+ _activity.getString(R.string.app_name) + "/" + _filename;

		// create file from path:
		File file = new File(path);

		// A missing file starts a download of the current _bannerURL; handleMessage then saves it
		// and calls Show again.
		if (file.exists()) {
			// create stream from file:
			InputStream stream = new FileInputStream(path);
			this._imgView = new GifDecoderView(this._activity, stream);

			// get scale:
			DisplayMetrics dm = new DisplayMetrics();
			_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int widthOfBanner = dm.widthPixels;
			// The banner keeps a 320 by 50 ratio scaled to the display width; at 1080 pixels the
			// scale is 3.375 and the height is 168.
			float scale =  (float)widthOfBanner / 320;
			int heightOfBanner = (int)(scale * 50);
			
			// add gif image to view:
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					widthOfBanner,
					heightOfBanner);
			// Centers the banner in root; when root is as wide as the display, the margin is 0.
			lp.leftMargin = (this._root.getWidth() - widthOfBanner) / 2;
			_view = new RelativeLayout(_activity);
			_view.setLayoutParams(lp);
			_view.setOnClickListener(this);
			this._imgClose = new ImageView(this._activity);
			this._imgClose.setOnClickListener(this);
			this._imgClose.setImageDrawable(this._activity.getResources().getDrawable(R.drawable.banner_close));
			
			// The close image is added after the GIF, so it is drawn on top of it.
			_view.addView(_imgView);
			_view.addView(_imgClose);
			_root.addView(_view);
			// Resetting the phase to 0 makes InitAnimation start with the slide-in.
			this._bannerStatus = 0;
			// show banner:
			InitAnimation();

		} else {
			// download gif:
			this._status = SpecialBannerStatus.GIFDownload;
			HttpConnection task = new HttpConnection(this);
			task.binary(this._bannerURL);
		}

	}

	/*********************************************************************************************/
	/** ANIMATION FUNCTION **/

	private void InitAnimation() {
		if (_view != null) {
			DisplayMetrics dm = new DisplayMetrics();
			_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			TranslateAnimation anim = null;
			int widthOfBanner = dm.widthPixels;

			// Only phases 0 and 1 reach this point, because Show sets 0 and onAnimationEnd calls
			// this method only below 2.
			if (this._bannerStatus == 0) {
				// Slides down from the display width above its place to a third of the display
				// height below it, over 5 seconds.
				anim = new TranslateAnimation(0, 0, -widthOfBanner, dm.heightPixels / 3);
			} else if (this._bannerStatus == 1) {
				// Starts after a 5 second pause, then moves up by the display width.
				anim = new TranslateAnimation(0, 0, 0, -widthOfBanner);
				anim.setStartOffset(5000);
				
			}
			anim.setDuration(5000);
			// With no fill, the view snaps back to its layout place after each animation, so the
			// slide-out starts from there.
			anim.setFillAfter(false);
			anim.setAnimationListener(this);
			_view.startAnimation(anim);
			// Moves 0 to 1 after the slide-in and 1 to 2 after the slide-out, so the second end
			// calls Stop.
			this._bannerStatus++;
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Phases 2 and 3 both end in Stop, which removes the banner.
		if (this._bannerStatus < 2) {
			InitAnimation();
		} else {
			Stop();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onClick(View v) {
		// Tapping the banner opens _url in whatever app handles ACTION_VIEW.
		if (v == _view) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(_url));
			_activity.startActivity(intent);
			
		} else if (v == _imgClose) {
			// Phase 3 makes onAnimationEnd remove the banner after this 2 second slide-up, instead
			// of chaining another animation.
			this._bannerStatus = 3;
			DisplayMetrics dm = new DisplayMetrics();
			_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int widthOfBanner = dm.widthPixels;
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -widthOfBanner);
			anim.setDuration(2000);
			anim.setFillAfter(false);
			anim.setAnimationListener(this);
			_view.startAnimation(anim);
		}

	}
		/******************************************************************************************/
		/** ENUM **/

	private enum SpecialBannerStatus {

		/**
		 * 
		 * <DL>
		 * <DT>none</DT>
		 * <DD>none</DD>
		 * <DT>XMLDownload</DT>
		 * <DD>start download xml file</DD>
		 * <DT>GIFDownload</DT>
		 * <DD>start download gif file</DD>
		 * </DL>
		 * 
		 */
		None, XMLDownload, GIFDownload;
	}

}
