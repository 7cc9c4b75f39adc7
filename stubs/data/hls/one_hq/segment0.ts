placeholder MPEG-TS segment one_hq/segment0.ts (no real video; the player loads it and keeps buffering)
