package standin.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner view, which is not rebuilt here: loading an ad shows a plain
 * grey box of the ad size naming its ad unit.
 */
public class AdView extends TextView {

	private static final String TAG = "AdView";

	private final AdSize adSize;
	private String adUnitId;

	public AdView(Context context, AdSize adSize) {
		super(context);
		this.adSize = adSize;
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
	}

	public void loadAd(Bundle extras) {
		setText("Ad: " + adUnitId);
		Log.i(TAG, "ad loaded for unit " + adUnitId + " with " + extras.size() + " extras");
	}
}
