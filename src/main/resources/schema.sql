CREATE DATABASE IF NOT EXISTS parser;
CREATE USER IF NOT EXISTS 'parser'@'localhost' IDENTIFIED BY 'parser';
GRANT ALL ON parser.* TO 'parser'@'localhost';

CREATE TABLE IF NOT EXISTS parser.access_log (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ipAddress VARCHAR(45),
    requestTime DATETIME(3)
);
