/*
 * Integration tests of the outbox library against an embedded two-partition Kafka broker that
 * refuses messages over 10000 bytes. They check the bytes stored for String, byte[] and Avro keys
 * and payloads, and that an event without a topic is rejected by validation. They also check that
 * the emit job publishes rows and records partition, publish time and ack time, or a retry on
 * failure, and that cleanup removes published rows. Every row a test makes carries the random run
 * prefix on its idempotency key, and only those rows are read back.
 */
package example;

import static example.ExampleApplication.TOPIC;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lib.twitter.lib_trans_outbox.domain.OutboxEvent;
import com.lib.twitter.lib_trans_outbox.entity.Event;
import com.lib.twitter.lib_trans_outbox.repository.EventRepository;
import com.lib.twitter.lib_trans_outbox.service.CleanUpSchedulerService;
import com.lib.twitter.lib_trans_outbox.service.SerializerService;
import com.lib.twitter.lib_trans_outbox.service.TransactionOutboxService;

import jakarta.validation.ConstraintViolationException;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * The 10000-byte cap makes any 20000-byte payload fail at the broker, which the emit and cleanup
 * tests rely on.
 */
@SpringBootTest(classes = ExampleApplication.class)
@EmbeddedKafka(kraft = true, partitions = 2, topics = TOPIC,
    bootstrapServersProperty = "spring.kafka.bootstrap-servers", brokerProperties = "message.max.bytes=10000")
class OutboxTest {

  // marks this test's rows: the scheduled jobs run beside the tests
  private final String run = UUID.randomUUID().toString();

  @Autowired
  private TransactionOutboxService outbox;

  @Autowired
  private EventRepository repository;

  @BeforeEach
  @AfterEach
  void clearOutbox() {
    // rows left unpublished would take the emit job's batch, here or in the example
    repository.deleteAll();
  }

  @Test
  void savesTheBytesThatTheCodeDecidesAndRefusesAnEventWithoutTopic(@Autowired SerializerService serializer) {
    // A one-field Avro record, so the avro case stores a generic record payload behind a Long key.
    GenericData.Record order =
        new GenericData.Record(SchemaBuilder.record("Order").fields().requiredInt("amount").endRecord());
    order.put("amount", 5);
    save("string", "key", "text");
    save("bytes", new byte[] {1, 2}, new byte[] {3});
    save("avro", 42L, order);

    // String key and payload are expected as their getBytes() bytes and byte arrays unchanged,
    // while the Avro case must decode back to the same Long and record.
    Map<String, Event> rows = rows();
    assertThat(rows.get(run + "string")).extracting(Event::getKey, Event::getPayload)
        .containsExactly("key".getBytes(), "text".getBytes());
    assertThat(rows.get(run + "bytes")).extracting(Event::getKey, Event::getPayload)
        .containsExactly(new byte[] {1, 2}, new byte[] {3});
    assertThat(serializer.deserialize("t", rows.get(run + "avro").getKey())).isEqualTo(42L);
    assertThat(serializer.deserialize("t", rows.get(run + "avro").getPayload())).isEqualTo(order);

    // With no topic the save must fail, with a bean-validation ConstraintViolationException as
    // root cause under any wrapping.
    assertThatThrownBy(() -> outbox.saveEventToOutboxTable(OutboxEvent.<String, String>builder()
        .idempotencyKey(run + "no-topic").key("key").payload("text").build()))
        .hasRootCauseInstanceOf(ConstraintViolationException.class);
    // Still exactly the three rows of this run, so the failed save stored nothing.
    assertThat(rows()).hasSize(3);
  }

  @Test
  void emitsEventsToTheirTopicAndRecordsTheOutcome(@Autowired EmbeddedKafkaBroker broker) {
    // Keys carry the run prefix so that these records can be told apart from any others on the
    // shared topic.
    save("1", run + "1", "payload-1");
    save("2", run + "2", "payload-2");
    // Emits the two small rows before the oversized one exists.
    outbox.emitOutboxEventJob();
    // too large for the broker, sent in a run of its own
    save("refused", run + "refused", new byte[20000]);
    outbox.emitOutboxEventJob();

    Map<String, ConsumerRecord<byte[], byte[]>> records = new HashMap<>();
    // A fresh consumer group named after the run, so reading starts from the topic's earliest
    // offset rather than from offsets committed by an earlier group.
    try (Consumer<byte[], byte[]> consumer = new DefaultKafkaConsumerFactory<>(
        KafkaTestUtils.consumerProps(run, "false", broker),
        new ByteArrayDeserializer(), new ByteArrayDeserializer()).createConsumer()) {
      broker.consumeFromAnEmbeddedTopic(consumer, TOPIC);
      // Polls at most 30 times for one second each and stops once both keys have arrived; if one
      // never does, its record is null and the first assertion below fails with a
      // NullPointerException.
      for (int i = 0; i < 30 && !records.keySet().containsAll(List.of(run + "1", run + "2")); i++) {
        // Keyed by the key's text, so a later record with the same key replaces an earlier one.
        consumer.poll(Duration.ofSeconds(1)).forEach(record -> records.put(new String(record.key()), record));
      }
    }
    Map<String, Event> rows = rows();
    for (String name : List.of("1", "2")) {
      Event row = rows.get(run + name);
      ConsumerRecord<byte[], byte[]> record = records.get(run + name);
      assertThat(record.value()).isEqualTo(row.getPayload());
      // The row must echo what Kafka reports: the partition as a string and a published time equal
      // to the record timestamp.
      assertThat(row).extracting(Event::isPublishedStatus, Event::getPartitionId, Event::getPublishedTime)
          .containsExactly(true, String.valueOf(record.partition()), new Timestamp(record.timestamp()));
      assertThat(row.getAckTime()).isNotNull();
    }
    // The refused row stays unpublished with a positive retry count yet still has an ack time, so
    // the test expects the ack time to be set on failure as well.
    Event refused = rows.get(run + "refused");
    assertThat(refused.isPublishedStatus()).isFalse();
    assertThat(refused.getRetryCount()).isPositive();
    assertThat(refused.getAckTime()).isNotNull();
  }

  @Test
  void cleanUpDeletesEveryPublishedEventInBatches(@Autowired CleanUpSchedulerService cleanUp) {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    List<Event> events = new ArrayList<>();
    // 108 rows: numbers 0 to 2 unpublished with 20000-byte payloads, 3 to 107 published with empty
    // payloads, 105 in all.
    for (int i = 0; i < 108; i++) {
      // the unpublished ones are too large for the broker to be emitted meanwhile
      events.add(Event.builder().id(UUID.randomUUID().toString()).idempotencyKey(run + i)
          .topic(TOPIC).createdTime(now).publishedStatus(i >= 3).publishedTime(now)
          .payload(new byte[i >= 3 ? 0 : 20000]).build());
    }
    repository.saveAll(events);
    // A single cleanup call must delete all 105 published rows and keep the three unpublished
    // ones.
    cleanUp.cleanUpPublishedOutboxEvents();

    assertThat(rows().keySet()).containsExactlyInAnyOrder(run + 0, run + 1, run + 2);
  }

  /**
   * Saves through the library with the run-prefixed idempotency key that rows() later uses as the
   * map key.
   */
  private <K, V> void save(String name, K key, V payload) {
    outbox.saveEventToOutboxTable(OutboxEvent.<K, V>builder()
        .topic(TOPIC).idempotencyKey(run + name).key(key).payload(payload).build());
  }

  /**
   * String.valueOf turns a null idempotency key, as in the example's saves, into "null", which
   * never matches the prefix; toMap throws on a repeated key, so each run-prefixed key must occur
   * once.
   */
  private Map<String, Event> rows() {
    return repository.findAll().stream()
        .filter(event -> String.valueOf(event.getIdempotencyKey()).startsWith(run))
        .collect(Collectors.toMap(Event::getIdempotencyKey, event -> event));
  }
}
