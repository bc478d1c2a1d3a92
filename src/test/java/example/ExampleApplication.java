/*
 * Runnable demo that starts a one-broker embedded Kafka, points the application at it, and saves
 * one outbox event per command-line argument onto the outbox-example topic, while the listener
 * prints whatever arrives there. The broker must be running and its address set as a system
 * property before SpringApplication.run, because the Kafka beans read
 * spring.kafka.bootstrap-servers while the context starts.
 */
package example;

import com.lib.twitter.lib_trans_outbox.domain.OutboxEvent;
import com.lib.twitter.lib_trans_outbox.service.TransactionOutboxService;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

@SpringBootApplication
public class ExampleApplication {

  public static final String TOPIC = "outbox-example";

  public static void main(String[] args) {
    // One broker with one partition for the topic; afterPropertiesSet is what actually starts it.
    EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1, TOPIC);
    broker.afterPropertiesSet();
    System.setProperty("spring.kafka.bootstrap-servers", broker.getBrokersAsString());
    TransactionOutboxService outbox =
        SpringApplication.run(ExampleApplication.class, args).getBean(TransactionOutboxService.class);
    for (String arg : args) {
      // Each argument becomes the key and part of the payload; no idempotency key is set here.
      outbox.saveEventToOutboxTable(OutboxEvent.<String, String>builder()
          .topic(TOPIC).key(arg).payload("payload of " + arg).build());
      System.out.println("Saved outbox event " + arg);
    }
  }

  /**
   * The tests boot this class too, so this listener also consumes their topic under group example.
   */
  @KafkaListener(topics = TOPIC, groupId = "example")
  public void print(ConsumerRecord<String, String> record) {
    System.out.printf("Received from Kafka: %s = %s%n", record.key(), record.value());
  }
}
