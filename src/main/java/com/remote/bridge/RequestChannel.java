package com.remote.bridge;

import java.util.Map;

/** One way to send an ad request; it answers through the {@link Callback} it is given. */
public interface RequestChannel {

    /** Sends the request as it was opened. */
    void start(Callback callback);

    /** Sends the request under the given id; false when it could not be sent. */
    boolean send(String requestId, Callback callback);

    void setRequestId(String requestId);

    /** The extra fields sent with the request, or null when there are none. */
    Map<String, Object> getExtras();

    void setExtras(Map<String, Object> extras);
}
