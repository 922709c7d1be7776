/*
 * Runs blocking work on its own cached thread pool, either waiting for the result or returning at
 * once, and shuts the pool down when the Spring bean is destroyed.
 */
package com.melnelor.dasc.openfeign.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * 在独立的工作线程池中执行阻塞的 Feign 调用.
 */
@Component
public class SyncToAsyncHelper {

    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * 在工作线程中调用并等待结果，调用的异常原样抛给调用者.
     */
    public <T> T call(Supplier<T> supplier) {
        try {
            // join still blocks the caller; only the work moves to a pool thread, created on
            // demand and reused after up to 60 seconds idle.
            return CompletableFuture.supplyAsync(supplier, executor).join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            // A checked or Error cause stays wrapped in the CompletionException.
            throw e;
        }
    }

    /**
     * 交给工作线程执行，立即返回.
     */
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    @PreDestroy
    public void shutdown() {
        // Running tasks finish, but new submissions afterwards throw RejectedExecutionException.
        executor.shutdown();
    }
}
