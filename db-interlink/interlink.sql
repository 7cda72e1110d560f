-- The other shop system's database of an InterLink data id (datasource InterLink.DB.Local<dataId>)
-- has this program's schema (db/*.sql, loaded first by .ci/run) and, as it ran on SQL Server there,
-- SQL Server's getdate(), which GdnRegSync's queueing statement calls.
CREATE FUNCTION getdate() RETURNS DATETIME NOT DETERMINISTIC NO SQL RETURN NOW();

-- The units of this database that the interface links (GdnRegSync queues the notes delivered to
-- them): unit 1, the headquarters of data id 2 (ShareSync's unit map).
INSERT INTO UNIT_CTRL (UNIT_ID) VALUES (1);
