package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Stand-in for OSMBonusPack's MarkerInfoWindow, which no registry serves: a bubble inflated from
 * the given layout into mView, placed on the map above its marker. On open it shows the marker's
 * title in the layout's "bubble_title" view and its image in "bubble_image"; a tap on the bubble
 * closes it.
 */
public class MarkerInfoWindow {
	protected View mView;
	protected MapView mMapView;

	public MarkerInfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					close();
				}
				return true;
			}
		});
	}

	public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
		close();
		onOpen(item);
		MapView.LayoutParams params = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY);
		mMapView.addView(mView, params);
	}

	public void close() {
		if (mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
	}

	public void onOpen(Object item) {
		Marker marker = (Marker) item;
		TextView title = (TextView) mView.findViewById(viewId("bubble_title"));
		if (title != null) {
			title.setText(marker.getTitle());
		}
		ImageView image = (ImageView) mView.findViewById(viewId("bubble_image"));
		if (image != null) {
			image.setImageDrawable(marker.getImage());
			image.setVisibility(marker.getImage() == null ? View.GONE : View.VISIBLE);
		}
	}

	// ids of the app's layout, found by name since this library has no R of its own
	private int viewId(String name) {
		return mView.getResources().getIdentifier(name, "id", mView.getContext().getPackageName());
	}
}
