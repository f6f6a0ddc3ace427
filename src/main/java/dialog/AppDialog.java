package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog showing one of the app's layouts.
 */
public class AppDialog extends Dialog {

	public AppDialog(Context context, int layout) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
	}
}
