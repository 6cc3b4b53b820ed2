/*
 * Shows a GIF stretched over its whole parent. The constructor buffers the entire stream, closes
 * it and decodes it through ImageDecoder; when the result is animated, it starts it looping
 * forever, and stopRendering halts that loop. An IOException from reading or decoding is only
 * logged, which leaves the view with no image.
 */
package com.quaravan.specialbanner;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Plays a GIF over and over across the whole banner, decoded by the platform's ImageDecoder.
 */
public class GifDecoderView extends ImageView {

	/**
	 * Stays null unless the decoded drawable is an AnimatedImageDrawable, so stopRendering does
	 * nothing for a still image or a failed decode.
	 */
	private AnimatedImageDrawable _gif;

	public GifDecoderView(Context context, InputStream stream) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setScaleType(ScaleType.FIT_XY);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = stream.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			stream.close();
			Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes.toByteArray())));
			setImageDrawable(d);
			if (d instanceof AnimatedImageDrawable) {
				_gif = (AnimatedImageDrawable) d;
				_gif.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
				_gif.start();
			}
		} catch (IOException e) {
			Log.d("SpecialBannerLog", "err: " + e.toString());
		}
	}

	public void stopRendering() {
		if (_gif != null) {
			_gif.stop();
		}
	}
}
