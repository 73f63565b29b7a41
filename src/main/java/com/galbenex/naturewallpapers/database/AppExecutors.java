package com.galbenex.naturewallpapers.database;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The database's executor: one thread, so its tasks run in the order they were given.
 */
public class AppExecutors {
    private static AppExecutors instance;
    private final Executor diskIO = Executors.newSingleThreadExecutor();

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor diskIO() {
        return diskIO;
    }
}
