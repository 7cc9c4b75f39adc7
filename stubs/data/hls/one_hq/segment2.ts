placeholder MPEG-TS segment one_hq/segment2.ts (no real video; the player loads it and keeps buffering)
