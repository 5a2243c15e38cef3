/*
 * Holds a batch of guest sync records and whether retrieving them succeeded. Turns the records
 * into a request body of the form {"guests": [record maps]}.
 */
package com.syvidex.nuentry.controllers.events.guests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuestsSyncGroup {

    protected GuestsSyncGroupRetrievalStatus status;
    public List<GuestSync> guests = new ArrayList<GuestSync>();

    public GuestsSyncGroup() {
        // Defaults to FAILED, so a group is treated as uploadable only after its producer sets
        // SUCCEEDED.
        this.status = GuestsSyncGroupRetrievalStatus.FAILED;
    }

    public Map createPostBody() {
        Map body = new HashMap();

        // The list is put into the body before it is filled; since it is the same reference, the
        // later adds appear in the body. An empty group yields an empty list.
        List guestsList = new ArrayList<Map>();
        body.put("guests", guestsList);

        for (GuestSync guest : this.guests) {
            Map dictionary = guest.toDictionary();
            guestsList.add(dictionary);
        }

        return body;
    }


    public GuestsSyncGroupRetrievalStatus getStatus() {
        return this.status;
    }

    public void setStatus(GuestsSyncGroupRetrievalStatus status) {
        this.status = status;
    }

}
