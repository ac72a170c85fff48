/*
 * Loads cover art for the current media item into an ImageView and shows a service logo next to
 * it. getCoverArt chooses the logo from ViewByRoom.serviceType, then asks getImage for the cover
 * drawable. getImage records the requested ID in currentArtworkID. It returns a bundled
 * placeholder when the ID is null, and otherwise fetches the image over HTTP from
 * ViewByRoom.serverIP through ImageOperations. Any URL, connection or read failure resets
 * currentArtworkID to null and returns a null drawable, which leaves the cover view empty.
 */
package com.AlraRia.Tablet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DisplayCoverArt {

	/**
	 * Five seconds, applied separately as the connect timeout and as the read timeout.
	 */
	private static final int URL_TIMEOUT = 5 * 1000;
	private static final String getImageURL = "/AlraRia/GetImage.ashx?ID=";
	private static final String imageTransform = "&Transform=1&Width=300&Height=300&Reflection=25";
	private static final String slideshowTransform = "&Transform=13&Width=300&Height=300";
	/**
	 * Set before each fetch and cleared to null when that fetch fails.
	 */
	static String currentArtworkID;

	static void getCoverArt(Context ctxt, String newArtworkID, ImageView coverArt, ImageView logo) {
			// Hiding the logo first means a null or unrecognised service type leaves no stale logo
			// from an earlier item.
			logo.setVisibility(View.GONE);
			if (ViewByRoom.serviceType != null) {
				if (ViewByRoom.serviceType.equalsIgnoreCase("shoutcast")) {
					logo.setImageDrawable(ctxt.getResources().getDrawable(
							R.drawable.shoutcast1));
					logo.setVisibility(View.VISIBLE);
				} else if (ViewByRoom.serviceType.equalsIgnoreCase("radiotime")) {
					logo.setImageDrawable(ctxt.getResources().getDrawable(
							R.drawable.radiotime));
					logo.setVisibility(View.VISIBLE);
				}
			}
			coverArt.setImageDrawable(getImage(ctxt, newArtworkID));
	}

	static Drawable getImage(Context context, String newArtworkID) {
			Drawable image;
			currentArtworkID = newArtworkID;
			if (newArtworkID == null) {
				// A stream gets the internet radio placeholder
				if ((ViewByRoom.flags & ViewByRoom.MEDIA_ITEM_STREAM) == ViewByRoom.MEDIA_ITEM_STREAM) {
					image = context.getResources().getDrawable(
							R.drawable.i_net_radio);
				} else {
					image = context.getResources().getDrawable(R.drawable.mce_logo);
				}
			} else {

				// The ID is URI-encoded so that spaces or ampersands cannot break the query
				// string; for example, "a b" becomes "a%20b".
				String encodedCoverArt = Uri.encode(currentArtworkID);
				String imageURL = "http://" + ViewByRoom.serverIP + getImageURL
						+ encodedCoverArt + imageTransform;
				image = ImageOperations(context, imageURL, "image.jpg");
			}
		return image;
	}

	private static Drawable ImageOperations(Context ctx, String address, String saveFilename) {
		URL url;
		try {
			url = new URL(address);
		} catch (MalformedURLException e) {
			currentArtworkID = null;
			return null;
			}

		HttpURLConnection urlConn;
		try {
			urlConn = (HttpURLConnection)url.openConnection();
		} catch (IOException e1) {
			currentArtworkID = null;
			return null;
			}
		
		urlConn.setConnectTimeout(URL_TIMEOUT);
		urlConn.setReadTimeout(URL_TIMEOUT);	
		Drawable d;
		
		try {
			InputStream is = new BufferedInputStream(urlConn.getInputStream());
			d = Drawable.createFromStream(is, "src");
	
		} catch (MalformedURLException e) {
			e.printStackTrace();
			urlConn.disconnect();
			currentArtworkID = null;
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			urlConn.disconnect();
			currentArtworkID = null;
			return null;
		} finally {
			// This runs on success too, so the drawable must be fully decoded from the stream
			// before the method reaches this point.
			urlConn.disconnect();
		}

		return d;
	}

}
