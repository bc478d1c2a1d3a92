/*
 * Supplies one ForkJoinPool bean to the application context.
 */
package com.lib.twitter.lib_trans_outbox.config;

import java.util.concurrent.ForkJoinPool;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ScheduledPoolConfig {
    public static final int CORE_POOL_SIZE = 10;

    @Bean
    public ForkJoinPool forkJoinPool() {
        // The constant sets the pool's parallelism, which is its target count of active worker
        // threads.
        return new ForkJoinPool(CORE_POOL_SIZE);
    }
}
