-- Tables first used by 018_promotion (created once, in the first part that uses them).
-- Ids and amounts DECIMAL, flags 'T'/'F' CHAR(1), codes and names VARCHAR.

