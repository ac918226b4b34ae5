package com.dalsafen.data.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The update info the server gives: the complete and merge releases and the daily updates.
 */
public class JsonParentTags implements Serializable {

    public JsonChildTags sCompleteRelease;
    public JsonChildTags sMergeRelease;
    public List<JsonChildTags> sDailyUpdate;

    /**
     * Sorts the daily updates by version, lowest first.
     */
    public void sortDailyUpdate() {
        Collections.sort(sDailyUpdate, new Comparator<JsonChildTags>() {
            @Override
            public int compare(JsonChildTags first, JsonChildTags second) {
                return Integer.compare(first.getsReleaseVersion(), second.getsReleaseVersion());
            }
        });
    }
}
