/*
 * Spring Data repository for the outbox_events table, keyed by a String id, with two native batch
 * queries: one reads the oldest unpublished rows by created time, and the other deletes up to a
 * batch of published rows and returns the count removed.
 */
package com.lib.twitter.lib_trans_outbox.repository;

import com.lib.twitter.lib_trans_outbox.entity.Event;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EventRepository extends JpaRepository<Event, String> {

  /**
   * The caller sets the LIMIT, so at most batchSize rows come back, oldest created first, and a
   * batchSize of 0 yields an empty list.
   */
  @Query(
      value = "SELECT * FROM outbox_events event WHERE event.published_status = " +
          "false ORDER BY event.created_time ASC LIMIT :batchSize",
      nativeQuery = true
  )
  List<Event> findUnEmittedEvents(@Param("batchSize") int batchSize);

  @Modifying
  @Query(value = "DELETE FROM outbox_events event WHERE event.id in "
      + "(SELECT ev.id FROM outbox_events ev WHERE ev.published_status = true "
      + "ORDER BY event.published_time ASC LIMIT :batchSize)",
      nativeQuery = true)
  int deleteEmittedEvents(@Param("batchSize") int batchSize);

}
