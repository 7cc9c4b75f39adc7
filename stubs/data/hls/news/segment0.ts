placeholder MPEG-TS segment news/segment0.ts (no real video; the player loads it and keeps buffering)
