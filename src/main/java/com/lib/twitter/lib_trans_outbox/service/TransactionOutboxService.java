/*
 * Stores events in an outbox table and later relays them to Kafka. saveEventToOutboxTable encodes
 * the key and payload to bytes and stores an unpublished row. Every 10 seconds emitOutboxEventJob
 * reads the oldest unpublished rows, sends them in parallel on the shared ForkJoinPool, records
 * each outcome on its Event object, then saves the batch. deleteAllPublishedEvents is driven by
 * the weekly cleanup.
 */
package com.lib.twitter.lib_trans_outbox.service;

import com.lib.twitter.lib_trans_outbox.domain.OutboxEvent;
import com.lib.twitter.lib_trans_outbox.entity.Event;
import com.lib.twitter.lib_trans_outbox.repository.EventRepository;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class TransactionOutboxService {

  private final ForkJoinPool forkJoinPool;

  private final EventRepository eventRepository;

  private final SerializerService serializerService;

  private final KafkaTemplate<byte[], byte[]> eventProducer;

  @Scheduled(fixedRate = 10000L, initialDelay = 0L)
  public void emitOutboxEventJob() {
    // The batch size is the pool's parallelism, so 8 workers means at most 8 rows per run, one
    // send each.
    int batchSize = forkJoinPool.getParallelism();
    List<Event> events = this.eventRepository.findUnEmittedEvents(batchSize);
    // Running the parallel stream inside a task of this pool keeps its work on this pool rather
    // than the common pool, and the outer join blocks until every event has an outcome.
    this.forkJoinPool.submit(() -> {
      IntStream.range(0, events.size()).parallel().forEach(i -> {
        Event event = events.get(i);
        String topic = event.getTopic();
        byte[] key = event.getKey();
        byte[] payload = event.getPayload();
        // wait for the send outcome so the status is set before saving
        this.eventProducer
            .send(topic, key, payload)
            .orTimeout(10, TimeUnit.SECONDS)
            .thenAccept(sendResult -> {
              event.setPublishedStatus(true);
              event.setPublishedTime(new Timestamp(sendResult.getRecordMetadata().timestamp()));
              event.setPartitionId(String.valueOf(sendResult.getRecordMetadata().partition()));
              event.setAckTime(new Timestamp(System.currentTimeMillis()));
            })
            .exceptionally(exception -> {
              // On a failure or the 10-second timeout, the row stays unpublished and gains a
              // retry, so a later run selects it again.
              event.setPublishedStatus(false);
              event.setRetryCount(event.getRetryCount() + 1);
              event.setAckTime(new Timestamp(System.currentTimeMillis()));
              return null;
            })
            .join();
      });
    }).join();
    // Runs only after all sends finish, so both successful and failed outcomes are persisted.
    this.eventRepository.saveAll(events);
  }

  @Transactional
  public void deleteAllPublishedEvents() {
    int numDeleted = 0;
    int batchSize = 100;
    // Deletes 100 at a time until a pass removes none, e.g. 250 rows go 100, 100, 50, 0.
    do {
      numDeleted = this.eventRepository.deleteEmittedEvents(batchSize);
    } while (numDeleted > 0);
  }

  public <K, V> void saveEventToOutboxTable(OutboxEvent<K, V> outboxEvent) {
    K key = outboxEvent.getKey();
    V payload = outboxEvent.getPayload();
    // A byte[] is used as-is, a String goes through getBytes() with the platform charset, and
    // anything else is Avro-serialized for the topic.
    byte[] encodeKey =
        key instanceof byte[]
        ? (byte[]) key
        : key instanceof String
        ? key.toString().getBytes() : this.serializerService
            .serializeKey(outboxEvent.getTopic(), key);
    byte[] encodePayload =
        payload instanceof byte[]
        ? (byte[]) payload
        : payload instanceof String
        ? payload.toString().getBytes() : this.serializerService
            .serializeValue(outboxEvent.getTopic(), payload);
    Event event =
        Event
            .builder()
            .id(UUID.randomUUID().toString())
            .idempotencyKey(outboxEvent.getIdempotencyKey())
            .createdTime(new Timestamp(System.currentTimeMillis()))
            .rootEntityId(outboxEvent.getRootEntityId())
            .rootEntityType(outboxEvent.getRootEntityType())
            .eventType(outboxEvent.getEventType())
            .topic(outboxEvent.getTopic())
            .publishedStatus(false)
            .key(encodeKey)
            .payload(encodePayload)
            .retryCount(0)
            .build();
    // Only stores the row; the emitter job sends it later.
    this.eventRepository.save(event);
  }

}
