package com.tencent.moduleSDK.impl;

import app.ar.classify.Logger;

/**
 * Stand-in for the host's module framework task (it is not shipped with this library): the core
 * log lines it is given go to the Logger's event records.
 */
public class ModuleAsyncTaskImpl {
    private static final ModuleAsyncTaskImpl INSTANCE = new ModuleAsyncTaskImpl();

    public static ModuleAsyncTaskImpl getInstance() {
        return INSTANCE;
    }

    public void writeCoreLog(String tag, String msg) {
        Logger.trace(tag, msg);
    }
}
