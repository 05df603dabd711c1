package com.dalredor.Lestibismillahcinta;

final class Audioplayer_1617608752_211e346c3f$17 
	implements TrackInfoListener
{
	/**
	 * With no track info, artist, album and description become empty strings. The comment is
	 * always cleared. URL and title always come from the item.
	 */
	@Override
	public final void onCompleteTrackInfo(TrackInfo trackInfo)
	{																			
		AudioItem item = this.item;
		outer.removeDialog(3);
	    Audioplayer_1617608752_211e346c3f.access$5300(this.outer);
	    outer.trackUrl = item.url;
	    if (trackInfo != null)
	    {
	    	outer.trackArtist = trackInfo.artist;
		    outer.trackAlbum = trackInfo.album;
		    outer.trackDescription = trackInfo.description;
	    }
	    else
	    {
		    outer.trackArtist = "";
		    outer.trackAlbum = "";
		    outer.trackDescription = "";
	    }
	    outer.trackComment = "";
	    outer.trackTitle = item.title;
	    Audioplayer_1617608752_211e346c3f.access$5100(this.outer);
		// Set before access$5500 and before dialog 2 is shown.
		outer.trackInfoReady = true;
		Audioplayer_1617608752_211e346c3f.access$5500(this.outer);
		outer.showDialog(2); 
	}
	
	final Audioplayer_1617608752_211e346c3f outer;
	final AudioItem item;
	
	Audioplayer_1617608752_211e346c3f$17(final Audioplayer_1617608752_211e346c3f this$0, final AudioItem audioitem)
	{
		super();
		outer = this$0;
		item = audioitem;
	}
}
