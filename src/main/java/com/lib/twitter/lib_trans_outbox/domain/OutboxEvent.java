/*
 * Describes one outbox event: the target topic, the owning entity and event type, an idempotency
 * key, and a generically typed key and payload.
 */
package com.lib.twitter.lib_trans_outbox.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OutboxEvent<K,V> {

    private String topic;
    private String rootEntityType;
    private String rootEntityId;
    private String eventType;

    private String idempotencyKey;

    private K key;

    private V payload;
}
