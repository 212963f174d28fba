-- Monitor database of the load servers: RecordCounter writes one row per table and minute.
CREATE DATABASE IF NOT EXISTS idriller_monitor;
USE idriller_monitor;
CREATE TABLE IF NOT EXISTS load_monitor (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  host_name VARCHAR(255) NOT NULL,
  host_ip VARCHAR(64) NOT NULL,
  db_name VARCHAR(255) NOT NULL,
  table_name VARCHAR(255) NOT NULL,
  start_time DATETIME(3) NOT NULL,
  end_time DATETIME(3) NOT NULL,
  record_num BIGINT NOT NULL,
  data_size BIGINT NOT NULL,
  role VARCHAR(32) NOT NULL
);
-- The account of db.properties.
CREATE USER IF NOT EXISTS 'idriller'@'localhost' IDENTIFIED BY 'idriller';
CREATE USER IF NOT EXISTS 'idriller'@'127.0.0.1' IDENTIFIED BY 'idriller';
GRANT SELECT, INSERT ON idriller_monitor.* TO 'idriller'@'localhost';
GRANT SELECT, INSERT ON idriller_monitor.* TO 'idriller'@'127.0.0.1';
