package com.dalredor.Lestibismillahcinta;

import android.widget.Toast;

final class Audioplayer_1617608752_211e346c3f$19 
	implements Runnable
{
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay on
		// screen.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audioplayer_1617608752_211e346c3f outer;
	
	Audioplayer_1617608752_211e346c3f$19(Audioplayer_1617608752_211e346c3f this$0)
	{
		super();
		outer = this$0;
	}
}
