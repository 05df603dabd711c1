package com.dalredor.Lestibismillahcinta;

final class Audioplayer_1617608752_211e346c3f$16 
	implements Fetcher.FetchListener
{
	/**
	 * Hands the item and the fetch result back to the outer player.
	 */
	@Override
	public final void onFetchComplete(FetchResult fetchResult)
	{
		AudioItem item = this.item;
		Audioplayer_1617608752_211e346c3f.access$3300(this.outer, item, fetchResult);
	}

	@Override
	public final void onFetchFailed(String errorMessage, int errorType)
	{
		// Only error types -3 and -1 store the message. Every other type is ignored.
		if (errorType == -3 || errorType == -1)
		{
			outer.fetchErrorMessage = errorMessage;
		}			
	}

	final Audioplayer_1617608752_211e346c3f outer;
	final AudioItem item;

	Audioplayer_1617608752_211e346c3f$16(Audioplayer_1617608752_211e346c3f this$0, AudioItem audioitem)
	{
		super();
		outer = this$0;
		item = audioitem;
	}
}
