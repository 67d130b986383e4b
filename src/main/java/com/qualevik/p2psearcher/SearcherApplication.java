/*
 * Creates a single cached thread pool when the application starts and hands it out through
 * getExecutorService; the pool is null until onCreate runs.
 */
package com.qualevik.p2psearcher;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SearcherApplication extends Application {

    private ExecutorService mExcutor;


    @Override
    public void onCreate() {
        super.onCreate();

        mExcutor = Executors.newCachedThreadPool();

    }

    public ExecutorService getExecutorService() {
        return mExcutor;
    }
}
