/*
 * Enables scheduling and registers the package's beans in a Spring context, both by scanning the
 * whole package and by importing the producer, pool and serializer configurations directly.
 */
package com.lib.twitter.lib_trans_outbox.config;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@AutoConfigurationPackage(basePackages = "com.lib.twitter.lib_trans_outbox")
@EnableScheduling
@Import({ProducerConfiguration.class, ScheduledPoolConfig.class, SerializerConfig.class})
@ComponentScan(basePackages = "com.lib.twitter.lib_trans_outbox")
public class LibTransOutboxAutoConfiguration {
}
