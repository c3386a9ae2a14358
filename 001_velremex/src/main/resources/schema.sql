CREATE TABLE IF NOT EXISTS sdss_encryption_key (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS sdss_schema (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    version VARCHAR(255) NOT NULL,
    body LONGTEXT NOT NULL,
    active BOOLEAN NOT NULL,
    created_by VARCHAR(255) NOT NULL,
    created_at DATETIME(6) NOT NULL,
    updated_at DATETIME(6) NOT NULL,
    encryption_key_id INT,
    FOREIGN KEY (encryption_key_id) REFERENCES sdss_encryption_key (id)
);

CREATE TABLE IF NOT EXISTS sdss_license (
    id INT AUTO_INCREMENT PRIMARY KEY,
    license LONGTEXT NOT NULL,
    created_by VARCHAR(255) NOT NULL,
    created_at DATETIME(6) NOT NULL,
    updated_at DATETIME(6) NOT NULL
);

CREATE TABLE IF NOT EXISTS sdss_reindex (
    id INT AUTO_INCREMENT PRIMARY KEY,
    task_id VARCHAR(255) NOT NULL,
    status INT NOT NULL,
    description VARCHAR(255),
    created_by VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS sdss_vault (
    guid VARCHAR(255) PRIMARY KEY,
    hash VARCHAR(255) NOT NULL,
    field_name VARCHAR(255),
    encrypted_value VARCHAR(255),
    data_type INT NOT NULL,
    security_type INT NOT NULL,
    created_by VARCHAR(255) NOT NULL,
    created_at DATETIME(6) NOT NULL,
    deleted BOOLEAN NOT NULL,
    encryption_key_id INT,
    FOREIGN KEY (encryption_key_id) REFERENCES sdss_encryption_key (id)
);

CREATE TABLE IF NOT EXISTS sdss_text_vault (
    guid VARCHAR(255) PRIMARY KEY,
    encrypted_text LONGTEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS sdss_clob_vault (
    guid VARCHAR(255) PRIMARY KEY,
    encrypted_clob LONGBLOB NOT NULL
);
