-- The agent's database and user, as conf/backend.properties names them.
-- mysql -u root < conf/create_database.sql
CREATE DATABASE IF NOT EXISTS backend DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'backend'@'localhost' IDENTIFIED BY 'backend';
CREATE USER IF NOT EXISTS 'backend'@'127.0.0.1' IDENTIFIED BY 'backend';
GRANT ALL PRIVILEGES ON backend.* TO 'backend'@'localhost';
GRANT ALL PRIVILEGES ON backend.* TO 'backend'@'127.0.0.1';
