package ie.obledor.app;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.Scroller;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

/**
 * Suppresses the warnings for the deprecated osmdroid and TileSystem APIs this map view relies on.
 */
@SuppressWarnings("deprecation")
public class BoundedMapView extends MapView {
	    
	    protected BoundingBoxE6 box;
		protected Rect mScrollableAreaLimit;

	public BoundedMapView(Context context, ResourceProxy resourceProxy, MapTileProviderBase provider) {
	    super(context,provider.getTileSource().getTileSizePixels(), resourceProxy, provider);
	  
	}
	
	@Override
	public void setScrollableAreaLimit(BoundingBoxE6 boundingBox) {
	    // the limit is stored in pixel coordinates at zoom level 22
	    final int worldSize_2 = TileSystem.MapSize(MAXIMUM_ZOOMLEVEL) / 2;

	    if (boundingBox == null) {
	        mScrollableAreaLimit = null;
	    } else {
	        // The north-west corner gives the rect's left and top, and the south-east corner gives
	        // right and bottom. Pixel y grows southward, so top stays below bottom as Rect
	        // expects.
	        Point upperleft = TileSystem.LatLongToPixelXY(
	                boundingBox.getLatNorthE6() / 1E6, boundingBox.getLonWestE6() / 1E6, MAXIMUM_ZOOMLEVEL, null);
	        // LatLongToPixelXY puts the origin at the top-left, with pixels running 0..MapSize.
	        // Shifting by half the world size moves the origin to the map centre, which is the
	        // coordinate space scrollTo works in.
	        upperleft.offset(-worldSize_2, -worldSize_2);
	        Point lowerright = TileSystem.LatLongToPixelXY(
	                boundingBox.getLatSouthE6() / 1E6, boundingBox.getLonEastE6() / 1E6, MAXIMUM_ZOOMLEVEL, null);
	        lowerright.offset(-worldSize_2, -worldSize_2);
	        mScrollableAreaLimit = new Rect(
	                upperleft.x,
	                upperleft.y,
	                lowerright.x,
	                lowerright.y);
	    }

	}
	
	
	@Override
	public void scrollTo(int x, int y) {

	    final int worldSize_2 = TileSystem.MapSize(getZoomLevel(true)) / 2;

	    // wrap x around the world
	    while (x < -worldSize_2)
	        x += worldSize_2 * 2;
	    while (x > worldSize_2)
	        x -= worldSize_2 * 2;

	    // clamp y to the world
	    if (y < -worldSize_2)
	        y = -worldSize_2;
	    if (y > worldSize_2)
	        y = worldSize_2;

	    // constraint to the scrollable area if set
	    // do not allow the user to see beyond these bounds
	    if (mScrollableAreaLimit != null) {
	        // The limit is stored at zoom 22, and each level down halves it. For example, 4194304
	        // at zoom 22 becomes 4194304 >> 12 = 1024 at zoom 10.
	        int left = mScrollableAreaLimit.left >> (MAXIMUM_ZOOMLEVEL - getZoomLevel());
	        int right = mScrollableAreaLimit.right >> (MAXIMUM_ZOOMLEVEL - getZoomLevel());
	        int top = mScrollableAreaLimit.top >> (MAXIMUM_ZOOMLEVEL - getZoomLevel());
	        int bottom = mScrollableAreaLimit.bottom >> (MAXIMUM_ZOOMLEVEL - getZoomLevel());
	        
	        // scroll limit X
	        if (x < left)
	            x = left;
	        else if (x > right)
	            x = right;

	        // scroll limit Y
	        if (y < top)
	            y = top;
	        else if (y > bottom)
	            y = bottom;
	    }


	    // The view only scrolls when both zoom readings agree. The listener is told the clamped
	    // position either way.
	    if (getZoomLevel(true) == getZoomLevel(false)) {
	        super.scrollTo(x, y);
	    }
	    if (mListener != null) {
	        ScrollEvent event = new ScrollEvent(this,x,y);
	        mListener.onScroll(event);
	    }
	}

	@Override
	public void computeScroll() {

	    final Scroller mScroller = this.getScroller();
	    final int mZoomLevel = getZoomLevel(false);
	    if (mScroller.computeScrollOffset()) {
	        // On the call that ends the animation, computeScrollOffset still returns true with
	        // isFinished set, so the final position is applied and the zoom is committed once.
	        if (mScroller.isFinished()) {
	            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
	            // materialize the current fling/zoom
	            getController().setZoom(mZoomLevel);
	        } else {
	            // Positions from the scroller are applied only while no zoom change is pending.
	            final int targetZoomLevel = getZoomLevel();
	            if (targetZoomLevel == mZoomLevel)
	                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
	        }
	        postInvalidate();
	    }
	}	

}
