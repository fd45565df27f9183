/*
 * Answers a sync with the list of locations that were posted and deleted, or with an error
 * message.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

public interface TSSyncCallback {
    void onSuccess(List<LocationModel> locations);

    void onFailure(String error);
}
