/*
 * Maps one row of outbox_events, where the descriptive fields and the key and payload bytes are
 * insert-only while the publication tracking fields stay writable.
 */
package com.lib.twitter.lib_trans_outbox.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "outbox_events")
public class Event {

    /**
     * No generator is declared, so the caller must set the id before persisting.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "idempotency_key", updatable = false)
    private String idempotencyKey;

    @Column(name = "created_time", updatable = false)
    private Timestamp createdTime;

    @Column(name = "published_time")
    private Timestamp publishedTime;

    @Column(name = "root_entity_type", updatable = false)
    private String rootEntityType;

    @Column(name = "root_entity_id", updatable = false)
    private String rootEntityId;

    @Column(name = "event_type", updatable = false)
    private String eventType;

    @Column(name = "partition_id")
    private String partitionId;

    /**
     * Bean Validation checks this when a validator runs, while the column mapping itself stays
     * nullable.
     */
    @Column(name = "topic", updatable = false)
    @NotNull
    private String topic;

    @Column(name = "key", updatable = false)
    private byte[] key;

    @Column(name = "payload", updatable = false)
    private byte[] payload;

    /**
     * A row made by the builder or the no-args constructor starts unpublished with zero retries,
     * because these primitive fields default to false and 0.
     */
    @Column(name = "published_status")
    private boolean publishedStatus;

    @Column(name = "retry_count")
    private int retryCount;

    @Column(name = "updated_time")
    private Timestamp updatedTime;

    @Column(name = "ack_time")
    private Timestamp ackTime;

    /**
     * This fires only when a managed entity is updated, not on insert, so updatedTime stays null
     * until the first change is flushed.
     */
    @PreUpdate
    protected void onUpdate() {
        this.updatedTime = new Timestamp(System.currentTimeMillis());
    }
}
