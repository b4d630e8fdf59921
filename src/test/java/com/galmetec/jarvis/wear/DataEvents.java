package com.galmetec.jarvis.wear;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** The Data Layer's part in tests: a buffer that hands out the given events. */
class DataEvents extends DataEventBuffer {
    private final List<DataEvent> events;

    DataEvents(DataEvent... events) {
        super(DataHolder.empty(0));
        this.events = Arrays.asList(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
