/*
 * Wraps a result object with a success or error code, and isSuccess tells the two apart. An error
 * is reported to ReportManager as soon as it is built, under the given event name.
 */
package com.mivitra.taxidriver.client.core.network.response;

import com.mivitra.analytics.ReportManager;

import java.io.Serializable;

public class AppResponse implements Serializable {
    private static final int ERROR   = -1;
    private static final int SUCCESS =  1;

    private final int    code;
    private final Object model;

    private AppResponse(int code, Object model) {
        this.code = code;
        this.model = model;
    }

    /**
     * Only error responses with a non-null model are reported, so error(event, null) builds the
     * response without writing a report.
     */
    private AppResponse(int code, String event,  Object model) {
        this.code = code;
        this.model = model;
        if (code == ERROR && model != null) {
            ReportManager.writeEventReport(event, model);
        }
    }

    public static AppResponse success(Object model) {
        return new AppResponse(SUCCESS, model);
    }

    public static AppResponse error(String event, Object model) {
        return new AppResponse(ERROR, event, model);
    }

    public Object getModel() {
        return model;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

}
