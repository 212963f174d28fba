#!/bin/sh
# Starts MariaDB (Debian's mariadb-server) when it is not running and creates the monitor
# database, table and account from src/main/resources/monitor.sql. Run as root.
cd "$(dirname "$0")/.." || exit 1
if ! mysqladmin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 1 60); do
    mysqladmin ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
mysql -uroot < src/main/resources/monitor.sql
