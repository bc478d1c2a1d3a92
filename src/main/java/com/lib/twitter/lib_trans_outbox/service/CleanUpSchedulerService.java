/*
 * Runs at midnight every Monday (cron second 0, minute 0, hour 0, day-of-week 1) and hands the
 * purge of published outbox rows to TransactionOutboxService.
 */
package com.lib.twitter.lib_trans_outbox.service;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CleanUpSchedulerService {

  private final TransactionOutboxService transactionOutboxService;

  @Scheduled(cron = "0 0 0 * * 1")
  public void cleanUpPublishedOutboxEvents() {
    this.transactionOutboxService.deleteAllPublishedEvents();
  }

}
