/*
 * Thin adapter over three Confluent Avro beans that turns an object into bytes for a topic, or
 * bytes back into an object. Keys and values go through separate serializer fields, so each can be
 * configured on its own.
 */
package com.lib.twitter.lib_trans_outbox.service;

import io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.kafka.serializers.KafkaAvroSerializer;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SerializerService {

  private final KafkaAvroSerializer valueAvroSerializer;

  private final KafkaAvroSerializer keyAvroSerializer;

  private final KafkaAvroDeserializer avroDeserializer;

  /**
   * The topic goes through to the serializer, which can use it to pick the schema subject.
   */
  public byte[] serializeKey(String topic, Object object) {
    return this.keyAvroSerializer.serialize(topic, object);
  }

  public byte[] serializeValue(String topic, Object object) {
    return this.valueAvroSerializer.serialize(topic, object);
  }

  public Object deserialize(String topic, byte[] payload) {
    return this.avroDeserializer.deserialize(topic, payload);
  }

}
