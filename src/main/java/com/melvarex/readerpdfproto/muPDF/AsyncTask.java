/*
 * Tasks started with executeOnExecutor and THREAD_POOL_EXECUTOR run in parallel, not one after
 * another.
 */
package com.melvarex.readerpdfproto.muPDF;

import java.util.concurrent.Executor;

/**
 * The page layer's background task: android.os.AsyncTask, with the pool its tasks and the
 * enrichment loaders run on.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result>
{
	public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;
}
