// Stand-in for Confluent's KafkaAvroDeserializer: reads the magic byte and schema id that KafkaAvroSerializer
// writes, finds the schema in the in-memory registry of the same schema.registry.url and decodes the rest.
package io.confluent.kafka.serializers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DecoderFactory;

public class KafkaAvroDeserializer {

  private List<Schema> schemas;

  public void configure(Map<String, ?> configs, boolean isKey) {
    this.schemas = KafkaAvroSerializer.registry(configs);
  }

  public Object deserialize(String topic, byte[] payload) {
    // A null payload throws here, unlike Confluent's deserializer, which returns null.
    ByteBuffer buffer = ByteBuffer.wrap(payload);
    if (buffer.get() != 0) {
      throw new IllegalArgumentException("Unknown magic byte");
    }
    Schema schema = this.schemas.get(buffer.getInt());
    try {
      return new GenericDatumReader<>(schema)
        .read(null, DecoderFactory.get().binaryDecoder(payload, 5, payload.length - 5, null));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
