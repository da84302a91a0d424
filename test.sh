#!/bin/sh
# Builds the project and runs every test. Installs what the tests need where it is missing
# (Debian packages), starts PostgreSQL and MariaDB on this machine's loopback with a database
# and a user "osami" for the JDBC tests, then runs Maven on a virtual display for the window's
# tests.
set -e
cd "$(dirname "$0")"
missing=""
command -v xvfb-run >/dev/null || missing="$missing xvfb xauth"
ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || missing="$missing postgresql"
command -v mariadbd >/dev/null || missing="$missing mariadb-server"
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

service postgresql status >/dev/null || service postgresql start
su postgres -c "psql -q" <<'SQL'
SELECT 'CREATE USER osami PASSWORD ''osami''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'osami')\gexec
SELECT 'CREATE DATABASE osami OWNER osami' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'osami')\gexec
SQL
service mariadb status >/dev/null || service mariadb start
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS osami;
CREATE USER IF NOT EXISTS 'osami'@'localhost' IDENTIFIED BY 'osami';
GRANT ALL ON osami.* TO 'osami'@'localhost';
SQL

xvfb-run -a mvn -B verify \
  "-Djdbc.test.postgresql=jdbc:postgresql://localhost/osami?user=osami&password=osami" \
  "-Djdbc.test.mysql=jdbc:mysql://localhost/osami?user=osami&password=osami"
