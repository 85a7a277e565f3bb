/*
 * Single callback through which the background tasks hand back their typed result, which can be
 * null on failure.
 */
package com.mivorio.dev542547.app872069;

/**
 * Gets a task's result on the main thread.
 */
public interface AsyncTaskCompleteListener<T> {
    void onTaskComplete(T result);
}
