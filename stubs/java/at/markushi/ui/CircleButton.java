// Stand-in for the CircleButton library (at.markushi.ui), which no registry here serves:
// an ImageView that layouts can inflate; the app calls nothing else of it.
package at.markushi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleButton extends ImageView {

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
