-- The other shop system's database of an InterLink data id (datasource InterLink.DB.Local<dataId>)
-- has this program's schema (db/*.sql, loaded first by .ci/run) and, as it ran on SQL Server there,
-- SQL Server's getdate(), which GdnRegSync's queueing statement calls.
CREATE FUNCTION getdate() RETURNS DATETIME NOT DETERMINISTIC NO SQL RETURN NOW();
