-- KSQL_USERTABLES for PostgreSQL: the base tables of the current schema, one row each, under the
-- column KSQL_TABNAME that the KSQL table manager reads (names as stored, i.e. lower case).
CREATE OR REPLACE VIEW KSQL_USERTABLES AS
SELECT table_name AS KSQL_TABNAME
FROM information_schema.tables
WHERE table_schema = current_schema()
  AND table_type = 'BASE TABLE';
