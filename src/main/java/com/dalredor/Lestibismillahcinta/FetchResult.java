package com.dalredor.Lestibismillahcinta;

/**
 * What a Fetcher found: the URL after redirects and the content type it answered with.
 */
public class FetchResult {

    final String url;
    final String contentType;

    FetchResult(String url, String contentType) {
        this.url = url;
        this.contentType = contentType;
    }
}
