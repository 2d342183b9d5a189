CREATE TABLE IF NOT EXISTS t_event (id String, name String, amount Int32) ENGINE = MergeTree() ORDER BY id;
