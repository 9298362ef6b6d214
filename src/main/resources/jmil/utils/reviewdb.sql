-- Review database of CTReviewCreator (read by jmil.utils.JODBCAccess)
-- a registered diagnostic CT, by its Frame of Reference UID, with its isocenter (mm)
CREATE TABLE IF NOT EXISTS DIAGNOSTIC_CT (
    FRAME_OF_REFERENCE_UID VARCHAR(64) PRIMARY KEY,
    ISO_X DOUBLE, ISO_Y DOUBLE, ISO_Z DOUBLE
);
-- a cone-beam CT, by its Series Instance UID, with the diagnostic CT it belongs to and its couch shift (mm)
CREATE TABLE IF NOT EXISTS CBCT (
    SERIES_INSTANCE_UID VARCHAR(64) PRIMARY KEY,
    FRAME_OF_REFERENCE_UID VARCHAR(64),
    OFFSET_X DOUBLE, OFFSET_Y DOUBLE, OFFSET_Z DOUBLE
);
