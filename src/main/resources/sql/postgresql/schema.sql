-- Part 1: users, groups, access models, tags, entities, cache generations, schema version and the
-- server settings check.

CREATE TABLE schema_version (
    major integer NOT NULL,
    minor integer NOT NULL,
    revision integer NOT NULL
);

INSERT INTO schema_version (major, minor, revision) VALUES (1, 0, 0);

-- One row per server setting the library relies on, with the value it needs; valid is false where
-- the server differs, and the data source is then refused.
CREATE FUNCTION validateDBSettings()
RETURNS TABLE (setting_name text, expected_value text, actual_value text, valid boolean)
LANGUAGE sql STABLE AS $$
    SELECT s.name, s.expected, current_setting(s.name), lower(current_setting(s.name)) = lower(s.expected)
    FROM (VALUES ('server_encoding', 'UTF8'),
                 ('standard_conforming_strings', 'on'),
                 ('integer_datetimes', 'on'),
                 ('default_transaction_isolation', 'read committed'),
                 ('default_transaction_read_only', 'off'),
                 ('transaction_read_only', 'off')) AS s (name, expected)
$$;

CREATE DOMAIN permission_type AS varchar(40)
    CHECK (VALUE IN ('OWNER_ONLY', 'PUBLIC_READ_ONLY', 'PUBLIC_READ_WRITE', 'GROUP_READ_ONLY', 'GROUP_READ_WRITE',
                     'GROUP_READ_WRITE_PUBLIC_READ'));

CREATE TABLE users (
    user_id serial PRIMARY KEY,
    username varchar(100) NOT NULL UNIQUE,
    password varchar(200),
    role_name varchar(20) NOT NULL CHECK (role_name IN ('ADMIN', 'GENERAL_USER')),
    active boolean NOT NULL DEFAULT true,
    first_name varchar(100),
    last_name varchar(100),
    email varchar(200),
    phone_number varchar(50),
    default_sharing_group_id integer,
    default_sharing_permission_type permission_type NOT NULL DEFAULT 'OWNER_ONLY'
);

CREATE TABLE groups (
    group_id serial PRIMARY KEY,
    name varchar(100) NOT NULL UNIQUE,
    description varchar(1000),
    manager_user_id integer REFERENCES users (user_id) ON DELETE SET NULL
);

ALTER TABLE users ADD CONSTRAINT users_default_sharing_group_fk FOREIGN KEY (default_sharing_group_id) REFERENCES groups (group_id);

CREATE TABLE user_group (
    user_id integer NOT NULL REFERENCES users (user_id) ON DELETE CASCADE,
    group_id integer NOT NULL REFERENCES groups (group_id) ON DELETE CASCADE,
    PRIMARY KEY (user_id, group_id)
);

CREATE INDEX user_group_group_idx ON user_group (group_id);

-- The access model of one entity (attribute, model, classification, scheme, portfolio, task,
-- strategy...). An entity table refers to its row by authorization_id, reads it through
-- entity_authorization_view (whose column names match BaseAuthorizationDTO's properties) and
-- writes it with save_entity_authorization.
CREATE TABLE entity_authorization (
    authorization_id serial PRIMARY KEY,
    owner_user_id integer NOT NULL REFERENCES users (user_id),
    group_id integer REFERENCES groups (group_id),
    permission_type permission_type
);

CREATE INDEX entity_authorization_owner_idx ON entity_authorization (owner_user_id);
CREATE INDEX entity_authorization_group_idx ON entity_authorization (group_id);

CREATE VIEW entity_authorization_view AS
SELECT a.authorization_id, u.username AS owner_username, g.name AS group_name, a.permission_type AS permission_type_name
FROM entity_authorization a
JOIN users u ON u.user_id = a.owner_user_id
LEFT JOIN groups g ON g.group_id = a.group_id;

-- Updates the access model p_authorization_id, or creates one when it is null or gone, and returns
-- its id, e.g. SELECT save_entity_authorization((SELECT authorization_id FROM x WHERE name = ?), ?, ?, ?).
-- An unknown owner or group raises foreign_key_violation.
CREATE FUNCTION save_entity_authorization(p_authorization_id integer, p_owner_username varchar, p_group_name varchar,
                                          p_permission_type varchar)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    v_owner integer;
    v_group integer;
    v_id integer;
BEGIN
    SELECT user_id INTO v_owner FROM users WHERE username = p_owner_username;
    IF v_owner IS NULL THEN
        RAISE EXCEPTION 'Owner % does not exist', p_owner_username USING ERRCODE = 'foreign_key_violation';
    END IF;
    IF p_group_name IS NOT NULL THEN
        SELECT group_id INTO v_group FROM groups WHERE name = p_group_name;
        IF v_group IS NULL THEN
            RAISE EXCEPTION 'Group % does not exist', p_group_name USING ERRCODE = 'foreign_key_violation';
        END IF;
    END IF;
    UPDATE entity_authorization SET owner_user_id = v_owner, group_id = v_group, permission_type = p_permission_type
    WHERE authorization_id = p_authorization_id
    RETURNING authorization_id INTO v_id;
    IF v_id IS NULL THEN
        INSERT INTO entity_authorization (owner_user_id, group_id, permission_type)
        VALUES (v_owner, v_group, p_permission_type)
        RETURNING authorization_id INTO v_id;
    END IF;
    RETURN v_id;
END
$$;

-- Entity-to-tag link tables of later parts refer to tag with a foreign key; tag_has_usages finds
-- them through those foreign keys.
CREATE TABLE tag (
    tag_id serial PRIMARY KEY,
    name varchar(200) NOT NULL UNIQUE,
    description varchar(1000)
);

CREATE FUNCTION tag_has_usages(p_name varchar)
RETURNS boolean LANGUAGE plpgsql STABLE AS $$
DECLARE
    r record;
    v_used boolean;
BEGIN
    FOR r IN
        SELECT c.conrelid::regclass AS link_table, a.attname AS link_column, ra.attname AS tag_column
        FROM pg_constraint c
        JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = c.conkey[1]
        JOIN pg_attribute ra ON ra.attrelid = c.confrelid AND ra.attnum = c.confkey[1]
        WHERE c.contype = 'f' AND c.confrelid = 'tag'::regclass AND cardinality(c.conkey) = 1
    LOOP
        EXECUTE format('SELECT EXISTS (SELECT 1 FROM %s x JOIN tag t ON x.%I = t.%I WHERE t.name = $1)',
                       r.link_table, r.link_column, r.tag_column)
        INTO v_used USING p_name;
        IF v_used THEN
            RETURN true;
        END IF;
    END LOOP;
    RETURN false;
END
$$;

-- Entities named in task instance result entity data.
CREATE TABLE entity (
    entity_id serial PRIMARY KEY,
    entity_name varchar(500) NOT NULL UNIQUE,
    description varchar(1000)
);

-- Generation counters of the collection caches, by cache name; a missing row is generation 0.
CREATE TABLE cache_generation (
    name varchar(200) PRIMARY KEY,
    generation bigint NOT NULL DEFAULT 0,
    last_modified_by varchar(100),
    last_modified timestamp NOT NULL DEFAULT now()
);

-- The default administrator, password "teltavo".
INSERT INTO users (username, password, role_name, active, first_name, last_name, default_sharing_permission_type)
VALUES ('teltavo', '65536:txbSzCB0AdcUEqmkt/tAFQ==:m6aYXPnXzBqaHiBL+hoGY3pxd0a/PJuIl1O/0BAJIW8=', 'ADMIN', true, 'Teltavo',
        'Administrator', 'OWNER_ONLY');

-- Part 2: assets, currencies, countries, corporate actions, and the directories of the data tables
-- and data columns that hold dated attribute, country, currency, model and task result values.

CREATE TABLE asset (
    asset_id       serial PRIMARY KEY,
    primary_symbol varchar(128) NOT NULL UNIQUE,
    asset_type     varchar(32) NOT NULL
);

CREATE TABLE composite_asset (
    asset_id                         integer PRIMARY KEY REFERENCES asset (asset_id),
    constituents_column_display_name varchar(500) NOT NULL
);

CREATE INDEX composite_asset_column_idx ON composite_asset (constituents_column_display_name);

CREATE TABLE future_asset (
    asset_id                             integer PRIMARY KEY REFERENCES asset (asset_id),
    benchmark_representing_futures       varchar(128),
    composite_asset_representing_futures varchar(128)
);

-- What the primary symbols are; a single row.
CREATE TABLE primary_symbol_info (
    only_row    boolean PRIMARY KEY DEFAULT true CHECK (only_row),
    name        varchar(200),
    description varchar(1000)
);

-- The last date on which asset identifiers were saved for each asset.
CREATE TABLE last_known_identifier (
    asset_id integer PRIMARY KEY REFERENCES asset (asset_id) ON DELETE CASCADE,
    dt       date NOT NULL
);

CREATE TABLE currency (
    currency_id serial PRIMARY KEY,
    iso_code    varchar(16) NOT NULL UNIQUE,
    description varchar(200)
);

CREATE TABLE country (
    country_id        serial PRIMARY KEY,
    iso_country_code2 varchar(2) NOT NULL UNIQUE,
    iso_country_code3 varchar(3) NOT NULL UNIQUE,
    description       varchar(200) NOT NULL UNIQUE,
    gmt_offset        double precision
);

CREATE TABLE corporate_action (
    asset_id                 integer NOT NULL REFERENCES asset (asset_id),
    dt                       date NOT NULL,
    sequence_number          integer NOT NULL,
    corporate_action_type    varchar(200) NOT NULL,
    corporate_action_subtype varchar(200),
    corporate_action_data    varchar(4000),
    encrypted                boolean NOT NULL DEFAULT false,
    PRIMARY KEY (asset_id, dt, sequence_number)
);

CREATE INDEX corporate_action_dt_idx ON corporate_action (dt);

-- The data table types (DataTableType) and how many data columns one of their tables takes before
-- a new table of the same type and suffix is started.
CREATE TABLE data_table_type (
    data_table_type_name  varchar(64) PRIMARY KEY,
    max_number_of_columns integer NOT NULL
);

INSERT INTO data_table_type (data_table_type_name, max_number_of_columns) VALUES
    ('MARKET_ASSET', 500),
    ('IDENTIFIER_ASSET', 500),
    ('USER_ASSET', 500),
    ('MODEL_ASSET', 500),
    ('MODEL_FACTOR', 500),
    ('MODEL_SPECIFIC_COVARIANCE', 500),
    ('MARKET_COUNTRY', 500),
    ('MARKET_CURRENCY', 500),
    ('DATA_COLUMN_METADATA', 500),
    ('TASK_INSTANCE_RESULT_ASSET', 500),
    ('TASK_INSTANCE_RESULT_COMPOSITE_ASSET', 500),
    ('TASK_INSTANCE_RESULT_ENTITY', 500),
    ('TASK_INSTANCE_RESULT_SUMMARY', 500);

-- The index of the current (last made) table of each type and suffix; '' stands for no suffix.
CREATE TABLE data_table_indexes (
    data_table_type_name varchar(64) NOT NULL REFERENCES data_table_type (data_table_type_name),
    suffix               varchar(255) NOT NULL DEFAULT '',
    table_index          integer NOT NULL,
    PRIMARY KEY (data_table_type_name, suffix)
);

-- The data tables. Each is a real table (table_name, made from the type name and the id) created
-- when it is registered, with the key columns of its type (DataTableConfiguration), to which a
-- column is added for each data column registered in it.
CREATE TABLE data_table_directory (
    data_table_id             serial PRIMARY KEY,
    table_display_name        varchar(300) NOT NULL UNIQUE,
    table_name                varchar(63) NOT NULL UNIQUE,
    data_table_type_name      varchar(64) NOT NULL REFERENCES data_table_type (data_table_type_name),
    data_table_indexes_suffix varchar(255),
    table_index               integer NOT NULL,
    current_number_of_columns integer NOT NULL DEFAULT 0,
    last_modified_by_user     varchar(100),
    last_modified_date        timestamp NOT NULL DEFAULT now()
);

CREATE INDEX data_table_directory_type_idx ON data_table_directory (data_table_type_name, data_table_indexes_suffix);

CREATE SEQUENCE data_column_generation_seq;

-- The data columns (attributes, factors, task result columns...). column_name is the real column
-- (c<id>) in the table; currency values also have an integer column of currency ids.
CREATE TABLE data_column_directory (
    data_column_id        serial PRIMARY KEY,
    data_table_id         integer NOT NULL REFERENCES data_table_directory (data_table_id),
    column_name           varchar(63) NOT NULL UNIQUE,
    column_display_name   varchar(500) NOT NULL UNIQUE,
    column_description    varchar(4000),
    currency_column_name  varchar(63),
    currency_aware        boolean NOT NULL DEFAULT false,
    unit_type_name        varchar(64),
    encryption_type_name  varchar(64) NOT NULL DEFAULT 'NONE',
    is_sparse             boolean NOT NULL DEFAULT false,
    authorization_id      integer REFERENCES entity_authorization (authorization_id),
    generation            bigint NOT NULL DEFAULT nextval('data_column_generation_seq'),
    last_modified_by_user varchar(100),
    last_modified_date    timestamp NOT NULL DEFAULT now()
);

CREATE INDEX data_column_directory_table_idx ON data_column_directory (data_table_id);

CREATE SEQUENCE data_column_occurrence_generation_seq;

-- The dates on which each data column has data; last_modified_by_user is a user id.
CREATE TABLE data_column_occurrence (
    data_column_id        integer NOT NULL REFERENCES data_column_directory (data_column_id) ON DELETE CASCADE,
    dt                    date NOT NULL,
    generation            bigint NOT NULL DEFAULT nextval('data_column_occurrence_generation_seq'),
    last_modified_by_user integer,
    last_modified_date    timestamp NOT NULL DEFAULT now(),
    PRIMARY KEY (data_column_id, dt)
);

CREATE INDEX data_column_occurrence_dt_idx ON data_column_occurrence (dt);

-- A data column on a date standing for another column on another date.
CREATE TABLE data_column_alias (
    data_column_id       integer NOT NULL REFERENCES data_column_directory (data_column_id) ON DELETE CASCADE,
    dt                   date NOT NULL,
    alias_data_column_id integer NOT NULL REFERENCES data_column_directory (data_column_id) ON DELETE CASCADE,
    alias_dt             date NOT NULL,
    PRIMARY KEY (data_column_id, dt)
);

CREATE INDEX data_column_alias_alias_idx ON data_column_alias (alias_data_column_id, alias_dt);

CREATE TABLE data_column_tag (
    data_column_id integer NOT NULL REFERENCES data_column_directory (data_column_id) ON DELETE CASCADE,
    tag_name       varchar(200) NOT NULL REFERENCES tag (name) ON UPDATE CASCADE,
    PRIMARY KEY (data_column_id, tag_name)
);

CREATE INDEX data_column_tag_tag_idx ON data_column_tag (tag_name);

-- Part 3: factor risk models and classifications.

-- Entity generations of models, classifications and schemes, and instance generations of their
-- occurrences, are taken from these sequences on every change, so a generation is never seen twice
-- even when an entity is deleted and made again.
CREATE SEQUENCE model_generation_seq;
CREATE SEQUENCE classification_generation_seq;

CREATE TABLE model_directory (
    model_id              SERIAL PRIMARY KEY,
    name                  VARCHAR(255) NOT NULL UNIQUE,
    description           VARCHAR(1024),
    encryption_type_name  VARCHAR(64),
    model_type            VARCHAR(64),
    column_display_name   VARCHAR(255),
    authorization_id      INTEGER NOT NULL REFERENCES entity_authorization (authorization_id),
    generation            BIGINT NOT NULL DEFAULT nextval('model_generation_seq'),
    last_modified_by_user VARCHAR(255),
    last_modified_date    TIMESTAMP NOT NULL DEFAULT now()
);

CREATE INDEX model_directory_column_idx ON model_directory (column_display_name);

CREATE TABLE model_occurrence (
    model_id              INTEGER NOT NULL REFERENCES model_directory (model_id),
    dt                    DATE NOT NULL,
    has_exposures         BOOLEAN NOT NULL DEFAULT TRUE,
    has_returns           BOOLEAN NOT NULL DEFAULT TRUE,
    has_risk              BOOLEAN NOT NULL DEFAULT TRUE,
    base_currency_id      INTEGER REFERENCES currency (currency_id),
    generation            BIGINT NOT NULL DEFAULT nextval('model_generation_seq'),
    last_modified_by_user INTEGER,
    last_modified_date    TIMESTAMP NOT NULL DEFAULT now(),
    PRIMARY KEY (model_id, dt)
);

CREATE INDEX model_occurrence_dt_idx ON model_occurrence (dt);

CREATE TABLE model_tag (
    model_name VARCHAR(255) NOT NULL REFERENCES model_directory (name) ON UPDATE CASCADE,
    tag_name   VARCHAR(200) NOT NULL REFERENCES tag (name) ON UPDATE CASCADE,
    PRIMARY KEY (model_name, tag_name)
);

CREATE INDEX model_tag_tag_idx ON model_tag (tag_name);

-- One row per factor of a model; name_key is the upper-cased name that the covariance queries
-- match factor names against. The rows of a model factor data table are keyed by factor_id and dt.
CREATE TABLE factor (
    factor_id           SERIAL PRIMARY KEY,
    model_id            INTEGER NOT NULL REFERENCES model_directory (model_id),
    name                VARCHAR(255) NOT NULL,
    name_key            VARCHAR(255) NOT NULL,
    description         VARCHAR(1024),
    column_display_name VARCHAR(255),
    UNIQUE (model_id, name)
);

CREATE INDEX factor_column_idx ON factor (column_display_name);

-- The factors of a model on a date, with the date of the exposure attribute values to read.
CREATE TABLE factor_occurrence (
    factor_id           INTEGER NOT NULL REFERENCES factor (factor_id),
    dt                  DATE NOT NULL,
    data_column_id_date DATE NOT NULL,
    PRIMARY KEY (factor_id, dt)
);

CREATE INDEX factor_occurrence_dt_idx ON factor_occurrence (dt);

-- Trading calendars, by model family (trading region).
CREATE TABLE model_family (
    model_family_name VARCHAR(255) PRIMARY KEY
);

CREATE TABLE model_family_trading_dates (
    model_family_name VARCHAR(255) NOT NULL REFERENCES model_family (model_family_name) ON UPDATE CASCADE ON DELETE CASCADE,
    dt                DATE NOT NULL,
    PRIMARY KEY (model_family_name, dt)
);

CREATE TABLE classification_scheme (
    classification_scheme_id SERIAL PRIMARY KEY,
    name                     VARCHAR(255) NOT NULL UNIQUE,
    description              VARCHAR(1024),
    authorization_id         INTEGER NOT NULL REFERENCES entity_authorization (authorization_id),
    generation               BIGINT NOT NULL DEFAULT nextval('classification_generation_seq'),
    last_modified_by_user    VARCHAR(255),
    last_modified_date       TIMESTAMP NOT NULL DEFAULT now()
);

CREATE TABLE classification_scheme_occurrence (
    classification_scheme_id   INTEGER NOT NULL REFERENCES classification_scheme (classification_scheme_id),
    classification_scheme_date DATE NOT NULL,
    generation                 BIGINT NOT NULL DEFAULT nextval('classification_generation_seq'),
    last_modified_by_user      INTEGER,
    last_modified_date         TIMESTAMP NOT NULL DEFAULT now(),
    PRIMARY KEY (classification_scheme_id, classification_scheme_date)
);

CREATE INDEX classification_scheme_occurrence_date_idx ON classification_scheme_occurrence (classification_scheme_date);

-- Level 0 is the root level.
CREATE TABLE classification_scheme_level (
    classification_scheme_id   INTEGER NOT NULL,
    classification_scheme_date DATE NOT NULL,
    level                      INTEGER NOT NULL,
    level_name                 VARCHAR(255) NOT NULL,
    PRIMARY KEY (classification_scheme_id, classification_scheme_date, level),
    FOREIGN KEY (classification_scheme_id, classification_scheme_date)
        REFERENCES classification_scheme_occurrence (classification_scheme_id, classification_scheme_date)
);

-- Node ids grow in saving order, which is the order nodes are read back in.
CREATE TABLE classification_node (
    node_id                    SERIAL PRIMARY KEY,
    classification_scheme_id   INTEGER NOT NULL,
    classification_scheme_date DATE NOT NULL,
    name                       VARCHAR(255) NOT NULL,
    description                VARCHAR(1024),
    code                       VARCHAR(255),
    is_leaf                    CHAR(1) NOT NULL CHECK (is_leaf IN ('Y', 'N')),
    FOREIGN KEY (classification_scheme_id, classification_scheme_date)
        REFERENCES classification_scheme_occurrence (classification_scheme_id, classification_scheme_date)
);

CREATE INDEX classification_node_scheme_idx ON classification_node (classification_scheme_id, classification_scheme_date);

CREATE TABLE classification_hierarchy (
    classification_scheme_id   INTEGER NOT NULL,
    classification_scheme_date DATE NOT NULL,
    parent_id                  INTEGER NOT NULL REFERENCES classification_node (node_id),
    child_id                   INTEGER NOT NULL REFERENCES classification_node (node_id),
    weight                     DOUBLE PRECISION,
    PRIMARY KEY (parent_id, child_id),
    FOREIGN KEY (classification_scheme_id, classification_scheme_date)
        REFERENCES classification_scheme_occurrence (classification_scheme_id, classification_scheme_date)
);

CREATE INDEX classification_hierarchy_scheme_idx ON classification_hierarchy (classification_scheme_id, classification_scheme_date);
CREATE INDEX classification_hierarchy_child_idx ON classification_hierarchy (child_id);

CREATE TABLE classification_scheme_tag (
    classification_scheme_name VARCHAR(255) NOT NULL REFERENCES classification_scheme (name) ON UPDATE CASCADE,
    tag_name                   VARCHAR(200) NOT NULL REFERENCES tag (name) ON UPDATE CASCADE,
    PRIMARY KEY (classification_scheme_name, tag_name)
);

CREATE INDEX classification_scheme_tag_tag_idx ON classification_scheme_tag (tag_name);

-- classification_type_name is SIMPLE, BUCKETIZED, COMBINED or BUILDER. Only simple
-- classifications have occurrences and constituents; the others are defined by the tables below.
CREATE TABLE classification (
    classification_id        SERIAL PRIMARY KEY,
    name                     VARCHAR(255) NOT NULL UNIQUE,
    description              VARCHAR(1024),
    classification_type_name VARCHAR(64) NOT NULL,
    authorization_id         INTEGER NOT NULL REFERENCES entity_authorization (authorization_id),
    generation               BIGINT NOT NULL DEFAULT nextval('classification_generation_seq'),
    last_modified_by_user    VARCHAR(255),
    last_modified_date       TIMESTAMP NOT NULL DEFAULT now()
);

-- The scheme occurrence a simple classification uses on its date.
CREATE TABLE classification_occurrence (
    classification_id          INTEGER NOT NULL REFERENCES classification (classification_id),
    classification_date        DATE NOT NULL,
    classification_scheme_id   INTEGER NOT NULL,
    classification_scheme_date DATE NOT NULL,
    generation                 BIGINT NOT NULL DEFAULT nextval('classification_generation_seq'),
    last_modified_by_user      INTEGER,
    last_modified_date         TIMESTAMP NOT NULL DEFAULT now(),
    PRIMARY KEY (classification_id, classification_date),
    FOREIGN KEY (classification_scheme_id, classification_scheme_date)
        REFERENCES classification_scheme_occurrence (classification_scheme_id, classification_scheme_date)
);

CREATE INDEX classification_occurrence_date_idx ON classification_occurrence (classification_date);
CREATE INDEX classification_occurrence_scheme_idx ON classification_occurrence (classification_scheme_id, classification_scheme_date);

-- The attribute (by display name) that holds each leaf node's values.
CREATE TABLE classification_constituents (
    classification_id INTEGER NOT NULL REFERENCES classification (classification_id),
    dt                DATE NOT NULL,
    node_name         VARCHAR(255) NOT NULL,
    attribute_name    VARCHAR(255) NOT NULL,
    PRIMARY KEY (classification_id, dt, node_name, attribute_name)
);

CREATE TABLE classification_tag (
    classification_name VARCHAR(255) NOT NULL REFERENCES classification (name) ON UPDATE CASCADE,
    tag_name            VARCHAR(200) NOT NULL REFERENCES tag (name) ON UPDATE CASCADE,
    PRIMARY KEY (classification_name, tag_name)
);

CREATE INDEX classification_tag_tag_idx ON classification_tag (tag_name);

CREATE TABLE bucketized_classification (
    classification_name               VARCHAR(255) PRIMARY KEY REFERENCES classification (name) ON UPDATE CASCADE,
    source_column_display_name        VARCHAR(255) NOT NULL,
    bucketizer_rule_name              VARCHAR(64) NOT NULL,
    base_currency                     VARCHAR(16),
    exchange_rate_column_display_name VARCHAR(255),
    name_prefix                       VARCHAR(255)
);

CREATE INDEX bucketized_classification_source_idx ON bucketized_classification (source_column_display_name);

-- Bucket positions run from 0; the last bucket of a cut-off rule has no cut-off value.
CREATE TABLE bucket_details (
    classification_name VARCHAR(255) NOT NULL REFERENCES classification (name) ON UPDATE CASCADE,
    bucket_position_id  INTEGER NOT NULL,
    bucket_name         VARCHAR(255) NOT NULL,
    cut_off_value       DOUBLE PRECISION,
    PRIMARY KEY (classification_name, bucket_position_id)
);

-- The source classifications and levels of a combined classification, by position from 0.
CREATE TABLE combined_classification (
    classification_name              VARCHAR(255) NOT NULL REFERENCES classification (name) ON UPDATE CASCADE,
    position_id                      INTEGER NOT NULL,
    source_classification_name       VARCHAR(255) NOT NULL,
    source_classification_level_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (classification_name, position_id)
);

-- The tree of a classification builder: the root has an empty parent name, and leaves name the
-- attribute of their values (other nodes an empty one). builder_id keeps the saving order.
CREATE TABLE classification_builder (
    builder_id          SERIAL UNIQUE,
    classification_name VARCHAR(255) NOT NULL REFERENCES classification (name) ON UPDATE CASCADE,
    level               VARCHAR(255) NOT NULL,
    node_name           VARCHAR(255) NOT NULL,
    parent_node_name    VARCHAR(255),
    column_display_name VARCHAR(255),
    PRIMARY KEY (classification_name, level, node_name)
);

-- Part 4: portfolios, accounts, tasks and their results, strategies, events.

-- Generations of portfolio headers and dated rows: a fresh value on every write.
CREATE SEQUENCE portfolio_generation_seq;

CREATE TABLE portfolio (
    portfolio_id                  SERIAL PRIMARY KEY,
    name                          VARCHAR(255) NOT NULL UNIQUE,
    description                   VARCHAR(1024),
    portfolio_type_name           VARCHAR(64) NOT NULL,
    portfolio_ref_value_type_name VARCHAR(64),
    holdings_column_display_name  VARCHAR(255) NOT NULL,
    authorization_id              INTEGER REFERENCES entity_authorization (authorization_id),
    generation                    BIGINT NOT NULL DEFAULT nextval('portfolio_generation_seq'),
    last_modified_by_user         VARCHAR(255),
    last_modified_date            TIMESTAMP NOT NULL DEFAULT now()
);

CREATE TABLE portfolio_data (
    portfolio_id                   INTEGER NOT NULL REFERENCES portfolio (portfolio_id),
    portfolio_date                 DATE NOT NULL,
    portfolio_ref_size_value       DOUBLE PRECISION,
    portfolio_ref_size_currency_id INTEGER REFERENCES currency (currency_id),
    generation                     BIGINT NOT NULL DEFAULT nextval('portfolio_generation_seq'),
    last_modified_by_user          INTEGER,
    last_modified_date             TIMESTAMP NOT NULL DEFAULT now(),
    PRIMARY KEY (portfolio_id, portfolio_date)
);

CREATE INDEX portfolio_data_date_idx ON portfolio_data (portfolio_date);

CREATE TABLE portfolio_defaults (
    portfolio_defaults_id SERIAL PRIMARY KEY,
    portfolio_name        VARCHAR(255) NOT NULL REFERENCES portfolio (name) ON UPDATE CASCADE,
    param_name            VARCHAR(255) NOT NULL,
    param_value           VARCHAR(4000)
);

CREATE INDEX portfolio_defaults_portfolio_idx ON portfolio_defaults (portfolio_name);

CREATE TABLE portfolio_tag (
    portfolio_name VARCHAR(255) NOT NULL REFERENCES portfolio (name) ON UPDATE CASCADE,
    tag_name       VARCHAR(200) NOT NULL REFERENCES tag (name) ON UPDATE CASCADE,
    PRIMARY KEY (portfolio_name, tag_name)
);

CREATE INDEX portfolio_tag_tag_idx ON portfolio_tag (tag_name);

CREATE TABLE account (
    name        VARCHAR(255) PRIMARY KEY,
    description VARCHAR(1024)
);

CREATE TABLE account_portfolio (
    account_name   VARCHAR(255) NOT NULL REFERENCES account (name) ON UPDATE CASCADE ON DELETE CASCADE,
    portfolio_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (account_name, portfolio_name)
);

CREATE TABLE account_tag (
    account_name VARCHAR(255) NOT NULL REFERENCES account (name) ON UPDATE CASCADE ON DELETE CASCADE,
    tag_name     VARCHAR(200) NOT NULL REFERENCES tag (name) ON UPDATE CASCADE,
    PRIMARY KEY (account_name, tag_name)
);

CREATE INDEX account_tag_tag_idx ON account_tag (tag_name);

CREATE TABLE task (
    task_id               SERIAL PRIMARY KEY,
    name                  VARCHAR(255) NOT NULL,
    type_name             VARCHAR(64) NOT NULL,
    description           VARCHAR(1024),
    archive_flag          BOOLEAN NOT NULL DEFAULT FALSE,
    authorization_id      INTEGER REFERENCES entity_authorization (authorization_id),
    last_modified_date    TIMESTAMP NOT NULL DEFAULT now(),
    UNIQUE (name, type_name)
);

CREATE TABLE task_data (
    task_id        INTEGER NOT NULL REFERENCES task (task_id),
    param_position INTEGER NOT NULL,
    param_name     VARCHAR(255) NOT NULL,
    param_value    VARCHAR(4000),
    PRIMARY KEY (task_id, param_position)
);

CREATE INDEX task_data_param_idx ON task_data (param_name, param_value);

CREATE TABLE task_dependencies (
    parent_task_id INTEGER NOT NULL REFERENCES task (task_id) ON DELETE CASCADE,
    child_task_id  INTEGER NOT NULL REFERENCES task (task_id) ON DELETE CASCADE,
    PRIMARY KEY (parent_task_id, child_task_id)
);

CREATE TABLE task_run_info (
    task_id             INTEGER PRIMARY KEY REFERENCES task (task_id) ON DELETE CASCADE,
    preferred_node_name VARCHAR(255),
    schedule            VARCHAR(255)
);

-- Deleting a task keeps its instances, detached from it.
CREATE TABLE task_instance (
    task_instance_id SERIAL PRIMARY KEY,
    task_id          INTEGER REFERENCES task (task_id) ON DELETE SET NULL,
    start_date_time  TIMESTAMP NOT NULL,
    finish_date_time TIMESTAMP,
    lifecycle_id     VARCHAR(64),
    status_name      VARCHAR(64) NOT NULL,
    UNIQUE (task_id, start_date_time)
);

CREATE INDEX task_instance_lifecycle_idx ON task_instance (task_id, lifecycle_id);
CREATE INDEX task_instance_status_idx ON task_instance (status_name);

CREATE TABLE task_instance_data (
    task_instance_id INTEGER NOT NULL REFERENCES task_instance (task_instance_id),
    param_position   INTEGER NOT NULL,
    param_name       VARCHAR(255) NOT NULL,
    param_value      VARCHAR(4000),
    PRIMARY KEY (task_instance_id, param_position)
);

CREATE INDEX task_instance_data_param_idx ON task_instance_data (param_name, param_value);

CREATE TABLE task_instance_result (
    task_instance_id INTEGER PRIMARY KEY REFERENCES task_instance (task_instance_id),
    result_data      TEXT
);

CREATE TABLE event (
    event_id          SERIAL PRIMARY KEY,
    task_instance_id  INTEGER NOT NULL REFERENCES task_instance (task_instance_id),
    event_date_time   TIMESTAMP NOT NULL,
    event_type        VARCHAR(64) NOT NULL,
    priority_type     VARCHAR(64) NOT NULL,
    command_name      VARCHAR(255),
    message           TEXT,
    current_iteration INTEGER,
    total_iterations  INTEGER
);

CREATE INDEX event_task_instance_idx ON event (task_instance_id, event_date_time);

CREATE TABLE historical_stress_testing_event (
    event_name           VARCHAR(255) PRIMARY KEY,
    start_date           DATE NOT NULL,
    end_date             DATE NOT NULL,
    predefined           BOOLEAN NOT NULL DEFAULT FALSE,
    authorization_id     INTEGER REFERENCES entity_authorization (authorization_id)
);

CREATE TABLE strategy (
    name                 VARCHAR(255) PRIMARY KEY,
    description          VARCHAR(1024),
    strategy_date        DATE,
    allow_grandfathering BOOLEAN NOT NULL DEFAULT FALSE,
    allow_shorting       BOOLEAN NOT NULL DEFAULT FALSE,
    allow_crossover      BOOLEAN NOT NULL DEFAULT FALSE,
    ignore_round_lots    BOOLEAN NOT NULL DEFAULT FALSE,
    ignore_compliance    BOOLEAN NOT NULL DEFAULT FALSE,
    constraint_hierarchy BOOLEAN NOT NULL DEFAULT FALSE,
    authorization_id     INTEGER REFERENCES entity_authorization (authorization_id)
);

CREATE TABLE local_universe (
    strategy_name    VARCHAR(255) NOT NULL REFERENCES strategy (name) ON UPDATE CASCADE,
    element_position INTEGER NOT NULL,
    element_name     VARCHAR(255) NOT NULL,
    element_type     VARCHAR(64) NOT NULL,
    element_action   VARCHAR(64) NOT NULL,
    PRIMARY KEY (strategy_name, element_position)
);

CREATE TABLE objective (
    strategy_name  VARCHAR(255) NOT NULL REFERENCES strategy (name) ON UPDATE CASCADE,
    objective_name VARCHAR(255) NOT NULL,
    target         VARCHAR(64),
    active         BOOLEAN NOT NULL DEFAULT TRUE,
    PRIMARY KEY (strategy_name, objective_name)
);

CREATE TABLE objective_term (
    strategy_name       VARCHAR(255) NOT NULL REFERENCES strategy (name) ON UPDATE CASCADE,
    objective_term_name VARCHAR(255) NOT NULL,
    objective_term_type VARCHAR(64),
    PRIMARY KEY (strategy_name, objective_term_name)
);

CREATE TABLE objective_term_data (
    objective_term_data_id SERIAL PRIMARY KEY,
    strategy_name          VARCHAR(255) NOT NULL,
    objective_term_name    VARCHAR(255) NOT NULL,
    property_name          VARCHAR(255) NOT NULL,
    property_value         VARCHAR(4000),
    FOREIGN KEY (strategy_name, objective_term_name)
        REFERENCES objective_term (strategy_name, objective_term_name) ON UPDATE CASCADE
);

CREATE INDEX objective_term_data_term_idx ON objective_term_data (strategy_name, objective_term_name);

CREATE TABLE objective_term_in_objective (
    strategy_name           VARCHAR(255) NOT NULL,
    objective_name          VARCHAR(255) NOT NULL,
    objective_term_name     VARCHAR(255) NOT NULL,
    weight                  DOUBLE PRECISION,
    objective_term_position INTEGER,
    PRIMARY KEY (strategy_name, objective_name, objective_term_name),
    FOREIGN KEY (strategy_name, objective_name)
        REFERENCES objective (strategy_name, objective_name) ON UPDATE CASCADE
);

CREATE TABLE strategy_constraint (
    strategy_name        VARCHAR(255) NOT NULL REFERENCES strategy (name) ON UPDATE CASCADE,
    constraint_name      VARCHAR(255) NOT NULL,
    constraint_type_name VARCHAR(64),
    constraint_position  INTEGER,
    hierarchy_priority   INTEGER,
    PRIMARY KEY (strategy_name, constraint_name)
);

CREATE TABLE constraint_data (
    constraint_data_id SERIAL PRIMARY KEY,
    strategy_name      VARCHAR(255) NOT NULL,
    constraint_name    VARCHAR(255) NOT NULL,
    property_name      VARCHAR(255) NOT NULL,
    property_value     VARCHAR(4000),
    FOREIGN KEY (strategy_name, constraint_name)
        REFERENCES strategy_constraint (strategy_name, constraint_name) ON UPDATE CASCADE
);

CREATE INDEX constraint_data_constraint_idx ON constraint_data (strategy_name, constraint_name);

CREATE TABLE constraint_selection (
    constraint_selection_id SERIAL PRIMARY KEY,
    strategy_name           VARCHAR(255) NOT NULL,
    constraint_name         VARCHAR(255) NOT NULL,
    element_name            VARCHAR(255),
    element_type            VARCHAR(64),
    element_position        INTEGER,
    multiplier              DOUBLE PRECISION,
    minimum                 DOUBLE PRECISION,
    maximum                 DOUBLE PRECISION,
    min_element_name        VARCHAR(255),
    min_element_type        VARCHAR(64),
    max_element_name        VARCHAR(255),
    max_element_type        VARCHAR(64),
    penalty                 DOUBLE PRECISION,
    max_violation           DOUBLE PRECISION,
    FOREIGN KEY (strategy_name, constraint_name)
        REFERENCES strategy_constraint (strategy_name, constraint_name) ON UPDATE CASCADE
);

CREATE INDEX constraint_selection_constraint_idx ON constraint_selection (strategy_name, constraint_name);
