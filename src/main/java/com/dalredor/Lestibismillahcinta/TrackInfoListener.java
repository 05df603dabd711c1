package com.dalredor.Lestibismillahcinta;

interface TrackInfoListener {

    // trackInfo is null when the track has neither artist nor album.
    void onCompleteTrackInfo(TrackInfo trackInfo);
}
