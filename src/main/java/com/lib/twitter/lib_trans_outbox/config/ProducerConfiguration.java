/*
 * Builds the Kafka producer as a Spring bean that sends byte-array keys and values to the brokers
 * named by spring.kafka.bootstrap-servers, so anything it sends must already be serialized to
 * bytes.
 */
package com.lib.twitter.lib_trans_outbox.config;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;

@Configuration
public class ProducerConfiguration {

    @Bean
    public KafkaTemplate<byte[], byte[]> eventProducer(
            @Value("${spring.kafka.bootstrap-servers}") String bootstrapServers) {
        Map<String, Object> props = Map.of(
                ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers,
                ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class,
                ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);
        // The factory gets only these three settings, so other producer settings from the Spring
        // configuration are not merged into this template.
        return new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(props));
    }
}
