CREATE TABLE IF NOT EXISTS outbox_events (
    id TEXT PRIMARY KEY,
    idempotency_key TEXT,
    created_time TIMESTAMP,
    published_time TIMESTAMP,
    root_entity_type TEXT,
    root_entity_id TEXT,
    event_type TEXT,
    partition_id TEXT,
    topic TEXT NOT NULL,
    key BYTEA,
    payload BYTEA,
    published_status BOOLEAN,
    retry_count INTEGER,
    updated_time TIMESTAMP,
    ack_time TIMESTAMP
);
