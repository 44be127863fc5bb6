package com.dallator.util;

/**
 * Listens for stream events
 */
public interface StreamListener {

    /**
     * This method is called when the stream has been loaded successfully.
     * @param event
     * 		the stream event containing the loaded data
     */
    public void completed(StreamEvent event);

    /**
     * This method is called when the upload/download was aborted for any reason.
     * @param error
     * 		the reason of the abortion.
     */
    public void aborted(Throwable error);
}
