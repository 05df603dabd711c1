package com.dalredor.Lestibismillahcinta;

final class Audioplayer_1617608752_211e346c3f$18 
	implements Runnable
{
	/**
	 * Same result as the listener with null track info. Here access$5500 runs before the fields
	 * are filled and before trackInfoReady is set.
	 */
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
	    Audioplayer_1617608752_211e346c3f.access$5300(outer);
	    Audioplayer_1617608752_211e346c3f.access$5500(outer);
	    outer.trackUrl = item.url;
	    outer.trackArtist = "";
	    outer.trackAlbum = "";
	    outer.trackDescription = "";
	    outer.trackComment = "";
	    outer.trackTitle = item.title;
		Audioplayer_1617608752_211e346c3f.access$5100(this.outer);
		outer.trackInfoReady = true;
	    this.outer.showDialog(2); 
	}
	
	final Audioplayer_1617608752_211e346c3f outer;
	final AudioItem item;
	
	Audioplayer_1617608752_211e346c3f$18(Audioplayer_1617608752_211e346c3f this$0, AudioItem audioitem)
	{
		super();
		outer = this$0;
		item = audioitem;
	}
}
