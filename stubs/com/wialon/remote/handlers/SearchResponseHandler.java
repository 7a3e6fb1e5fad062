// Stand-in for the tracking server SDK's search callback: receives the items a search found.
package com.wialon.remote.handlers;

import com.wialon.item.Item;

public class SearchResponseHandler extends ResponseHandler {
    public void onSuccessSearch(Item... items) {
    }
}
