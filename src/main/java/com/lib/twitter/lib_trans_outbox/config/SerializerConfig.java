/*
 * Provides Confluent Avro serializers for keys and for values, plus one deserializer, all
 * configured against the schema registry at spring.kafka.properties.schema.registry.url. The two
 * serializers differ only in the isKey flag given to configure, which Confluent uses to choose
 * between the key and the value subject name.
 */
package com.lib.twitter.lib_trans_outbox.config;

import io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.kafka.serializers.KafkaAvroSerializer;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SerializerConfig {

    @Value("${spring.kafka.properties.schema.registry.url}")
    private String schemaRegistryUrl;

    @Bean
    public KafkaAvroSerializer valueAvroSerializer() {
        return avroSerializer(false);
    }

    @Bean
    public KafkaAvroSerializer keyAvroSerializer() {
        return avroSerializer(true);
    }

    @Bean
    public KafkaAvroDeserializer avroDeserializer() {
        KafkaAvroDeserializer deserializer = new KafkaAvroDeserializer();
        // Configured with isKey false, as a value deserializer.
        deserializer.configure(registryConfig(), false);
        return deserializer;
    }

    private KafkaAvroSerializer avroSerializer(boolean isKey) {
        KafkaAvroSerializer serializer = new KafkaAvroSerializer();
        serializer.configure(registryConfig(), isKey);
        return serializer;
    }

    /**
     * Built from the injected field on each call, so it is only correct once field injection has
     * run, which Spring finishes before calling these bean methods.
     */
    private Map<String, String> registryConfig() {
        return Map.of("schema.registry.url", this.schemaRegistryUrl);
    }
}
