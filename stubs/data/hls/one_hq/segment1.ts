placeholder MPEG-TS segment one_hq/segment1.ts (no real video; the player loads it and keeps buffering)
