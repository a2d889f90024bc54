package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Stand-in for OSMBonusPack's Marker, which no registry serves: a map overlay that draws its
 * icon with the icon's bottom centre on its position and opens its info window when tapped.
 * Only the members the app calls are here.
 */
public class Marker extends Overlay {
	protected GeoPoint mPosition;
	protected Drawable mIcon;
	protected String mTitle;
	protected Drawable mImage;
	protected MarkerInfoWindow mInfoWindow;
	// where the window attaches, as fractions of the icon's width and height
	protected float mIWAnchorU = 0.5f;
	protected float mIWAnchorV = 0.0f;

	public Marker(MapView mapView) {
		super(mapView.getContext());
	}

	public void setPosition(GeoPoint position) {
		mPosition = position;
	}

	public GeoPoint getPosition() {
		return mPosition;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setImage(Drawable image) {
		mImage = image;
	}

	public Drawable getImage() {
		return mImage;
	}

	public void setInfoWindow(MarkerInfoWindow infoWindow) {
		mInfoWindow = infoWindow;
	}

	public void setInfoWindowAnchor(float anchorU, float anchorV) {
		mIWAnchorU = anchorU;
		mIWAnchorV = anchorV;
	}

	// icon bounds in projected pixels, bottom centre on the point
	private Rect iconBounds(Point point) {
		int width = mIcon.getIntrinsicWidth();
		int height = mIcon.getIntrinsicHeight();
		return new Rect(point.x - width / 2, point.y - height, point.x - width / 2 + width, point.y);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mIcon == null || mPosition == null) {
			return;
		}
		Point point = mapView.getProjection().toPixels(mPosition, null);
		mIcon.setBounds(iconBounds(point));
		mIcon.draw(canvas);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		if (mIcon == null || mPosition == null || mInfoWindow == null) {
			return false;
		}
		Point point = mapView.getProjection().toPixels(mPosition, null);
		// the tap in the same pixel space as the projected point
		Rect screen = mapView.getProjection().getIntrinsicScreenRect();
		int x = (int) event.getX() + screen.left;
		int y = (int) event.getY() + screen.top;
		if (!iconBounds(point).contains(x, y)) {
			return false;
		}
		int offsetX = (int) ((mIWAnchorU - 0.5f) * mIcon.getIntrinsicWidth());
		int offsetY = (int) ((mIWAnchorV - 1.0f) * mIcon.getIntrinsicHeight());
		mInfoWindow.open(this, mPosition, offsetX, offsetY);
		return true;
	}
}
