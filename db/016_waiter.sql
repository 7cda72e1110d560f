-- Tables first used by 016_waiter (created once, in the first part that uses them).
-- Ids and amounts DECIMAL, flags 'T'/'F' CHAR(1), codes and names VARCHAR.

