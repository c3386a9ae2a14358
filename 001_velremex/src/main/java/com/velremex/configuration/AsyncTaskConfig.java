/*
 * Holds the thread-pool settings for asynchronous tasks, read from sdss.async.task.* properties
 * with defaults. The @Value fields and the @PostConstruct method only take effect when Spring
 * manages an instance; a plain new instance keeps Java defaults (zeros and null). Nothing in this
 * class uses the settings itself. It only exposes them through getters and setters, and it logs
 * them once after injection.
 */
package com.velremex.configuration;

import com.velremex.log.Log;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;

public class AsyncTaskConfig {


    private static final Log log = Log.getLogger(AsyncTaskConfig.class);

    /**
     * The defaults give a pool of 1 to 5 threads, 120 keep-alive units and a queue of 1000 entries
     * when none of these properties are set.
     */
    @Value("${sdss.async.task.pool.core-size:1}")
    private int asyncTaskCorePoolSize;

    @Value("${sdss.async.task.pool.max-size:5}")
    private int asyncTaskMaxPoolSize;

    @Value("${sdss.async.task.pool.keep-alive:120}")
    private int asyncTaskKeepAlive;


    @Value("${sdss.async.task.pool.queue-capacity:1000}")
    private int asyncTaskQueueCapacity;


    @Value("${sdss.async.task.thread-name-prefix:sdss-async-}")
    private String asyncTaskThreadNamePrefix;


    /**
     * Runs after injection, so the debug line shows the values actually resolved, including any
     * defaults that were applied.
     */
    @PostConstruct
    public void init(){
        log.debug(this.toString());
    }



    public int getAsyncTaskCorePoolSize() {
        return asyncTaskCorePoolSize;
    }

    public void setAsyncTaskCorePoolSize(int asyncTaskCorePoolSize) {
        this.asyncTaskCorePoolSize = asyncTaskCorePoolSize;
    }

    public int getAsyncTaskMaxPoolSize() {
        return asyncTaskMaxPoolSize;
    }

    public void setAsyncTaskMaxPoolSize(int asyncTaskMaxPoolSize) {
        this.asyncTaskMaxPoolSize = asyncTaskMaxPoolSize;
    }


    public int getAsyncTaskKeepAlive() {
        return asyncTaskKeepAlive;
    }

    public void setAsyncTaskKeepAlive(int asyncTaskKeepAlive) {
        this.asyncTaskKeepAlive = asyncTaskKeepAlive;
    }

    public int getAsyncTaskQueueCapacity() {
        return asyncTaskQueueCapacity;
    }

    public void setAsyncTaskQueueCapacity(int asyncTaskQueueCapacity) {
        this.asyncTaskQueueCapacity = asyncTaskQueueCapacity;
    }

    public String getAsyncTaskThreadNamePrefix() {
        return asyncTaskThreadNamePrefix;
    }

    public void setAsyncTaskThreadNamePrefix(String asyncTaskThreadNamePrefix) {
        this.asyncTaskThreadNamePrefix = asyncTaskThreadNamePrefix;
    }


    @Override
    public String toString() {
        return "AsyncTaskConfig{" +
                "asyncTaskCorePoolSize=" + asyncTaskCorePoolSize +
                ", asyncTaskMaxPoolSize=" + asyncTaskMaxPoolSize +
                ", asyncTaskKeepAlive=" + asyncTaskKeepAlive +
                ", asyncTaskQueueCapacity=" + asyncTaskQueueCapacity +
                ", asyncTaskThreadNamePrefix='" + asyncTaskThreadNamePrefix + '\'' +
                '}';
    }
}
