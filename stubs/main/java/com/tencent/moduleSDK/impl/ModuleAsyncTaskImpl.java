package com.tencent.moduleSDK.impl;

import android.content.Context;

import app.ar.classify.ExceptionFormatter;
import app.ar.classify.Logger;

/**
 * Stand-in for the host's module framework task (it is not shipped with this library): the core
 * log lines and status reports it is given go to the Logger's event records.
 */
public class ModuleAsyncTaskImpl {
    private static final ModuleAsyncTaskImpl INSTANCE = new ModuleAsyncTaskImpl();

    public static ModuleAsyncTaskImpl getInstance() {
        return INSTANCE;
    }

    public static ModuleAsyncTaskImpl getInstance(Context context) {
        return INSTANCE;
    }

    public void writeCoreLog(String tag, String msg) {
        Logger.trace(tag, msg);
    }

    public void notifyDetailStatus(int code, String desc) {
        Logger.trace("status", code + "," + desc);
    }

    /** A crash the caller caught goes to the core log; nothing is uploaded. */
    public void selfCatchUpload(Throwable e, boolean caught) {
        writeCoreLog("selfCatch", ExceptionFormatter.format(e));
    }
}
