package com.lanravo.fragment.dialog;

import com.lanravo.R;

/**
 * Alerts whose title and text are fixed by their kind.
 */
public enum GeneralAlertDialogType {
    /** The server could not be reached. */
    HTTP_CONNECTION_ERROR(R.string.skz_http_connection_error_title, R.string.skz_http_connection_error_message);

    /**
     * String resource ids fixed by each constant; callers read them through the getters to build
     * the alert.
     */
    private final int titleRes;
    private final int messageRes;

    GeneralAlertDialogType(int titleRes, int messageRes) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getMessageRes() {
        return messageRes;
    }
}
