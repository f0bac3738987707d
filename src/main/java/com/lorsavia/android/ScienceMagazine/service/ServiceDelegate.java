/*
 * Callbacks a requester receives for service bind and unbind events and for each operation's
 * success or failure, tagged by service id.
 */
package com.lorsavia.android.ScienceMagazine.service;

import com.lorsavia.webreader.view.data.response.WSBase;

public interface ServiceDelegate {

    void serviceConnected();

    void serviceDisconnected();

    void didFinishServiceOperation(WSBase response, int serviceId);

    void didFailServiceOperation(WSBase response, int serviceId);
}
