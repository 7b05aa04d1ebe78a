-- The PBX tables that 002_model reads and writes, for MariaDB.
CREATE TABLE IF NOT EXISTS users (
    extension VARCHAR(20) NOT NULL PRIMARY KEY,
    name VARCHAR(50),
    secret VARCHAR(50),
    callerid VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS sip (
    id VARCHAR(20) NOT NULL,
    keyword VARCHAR(30) NOT NULL,
    data VARCHAR(255) NOT NULL,
    PRIMARY KEY (id, keyword)
);

CREATE TABLE IF NOT EXISTS featurecodes (
    modulename VARCHAR(50) NOT NULL,
    featurename VARCHAR(50) NOT NULL,
    description VARCHAR(200) NOT NULL,
    helptext VARCHAR(250) NOT NULL,
    defaultcode VARCHAR(20),
    customcode VARCHAR(20),
    enabled INT,
    providedest INT,
    PRIMARY KEY (modulename, featurename)
);
