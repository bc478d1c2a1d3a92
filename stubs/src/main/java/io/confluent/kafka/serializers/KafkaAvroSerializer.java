// Stand-in for Confluent's KafkaAvroSerializer: writes the object's Avro binary behind a magic byte 0 and the
// 4-byte id of its schema in an in-memory schema registry, one per schema.registry.url.
package io.confluent.kafka.serializers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.EncoderFactory;

public class KafkaAvroSerializer {

  /**
   * Schemas stay in memory here, one list per URL with ids as list positions, unlike Confluent,
   * which registers them with the registry server over HTTP.
   */
  private static final Map<String, CopyOnWriteArrayList<Schema>> REGISTRIES = new ConcurrentHashMap<>();

  private CopyOnWriteArrayList<Schema> schemas;

  static CopyOnWriteArrayList<Schema> registry(Map<String, ?> configs) {
    String url = String.valueOf(configs.get("schema.registry.url"));
    return REGISTRIES.computeIfAbsent(url, key -> new CopyOnWriteArrayList<>());
  }

  public void configure(Map<String, ?> configs, boolean isKey) {
    this.schemas = registry(configs);
  }

  public byte[] serialize(String topic, Object object) {
    if (object == null) {
      return null;
    }
    Schema schema = GenericData.get().induce(object);
    this.schemas.addIfAbsent(schema);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0);
    out.writeBytes(ByteBuffer.allocate(4).putInt(this.schemas.indexOf(schema)).array());
    try {
      new GenericDatumWriter<>(schema).write(object, EncoderFactory.get().directBinaryEncoder(out, null));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }
}
