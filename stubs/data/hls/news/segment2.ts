placeholder MPEG-TS segment news/segment2.ts (no real video; the player loads it and keeps buffering)
